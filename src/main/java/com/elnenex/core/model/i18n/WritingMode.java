package com.elnenex.core.model.i18n;

/**
 * Writing modes, given as the direction of characters within a line followed by the direction of lines.
 */
public enum WritingMode {
    LR_TB(HorizontalDirection.LR, VerticalDirection.TB),
    RL_TB(HorizontalDirection.RL, VerticalDirection.TB),
    /**
     * Characters run top to bottom and lines advance right to left, so here the first direction is
     * the vertical one.
     */
    TB_RL(VerticalDirection.TB, HorizontalDirection.RL);

    /** The primary of two perpendicular axes. When the writing mode is horizontal and LTR or RTL, this axis is the horizontal axis. */
    private final Direction firstDirection;
    /** The secondary of two perpendicular axes. When the writing mode is horizontal and LTR or RTL, this axis is the vertical axis. */
    private final Direction secondDirection;
    private final HorizontalDirection horizontalDirection;
    private final VerticalDirection verticalDirection;

    public Direction getFirstDirection() {
        return firstDirection;
    }

    public Direction getSecondDirection() {
        return secondDirection;
    }

    public HorizontalDirection getHorizontalDirection() {
        return horizontalDirection;
    }

    public VerticalDirection getVerticalDirection() {
        return verticalDirection;
    }

    /**
     * One argument must be horizontal and the other vertical. Two of the same kind make one cast
     * throw ClassCastException while the enum initialises.
     */
    WritingMode(Direction firstDirection, Direction secondDirection) {
        this.firstDirection = firstDirection;
        this.secondDirection = secondDirection;
        this.horizontalDirection = (HorizontalDirection) (firstDirection instanceof HorizontalDirection ? firstDirection : secondDirection);
        this.verticalDirection = (VerticalDirection) (firstDirection instanceof VerticalDirection ? firstDirection : secondDirection);
    }

    /**
     * Marker type that lets either axis enum be passed as either constructor argument.
     */
    interface Direction {
    }

    public enum HorizontalDirection implements Direction {
        LR, RL
    }

    public enum VerticalDirection implements Direction {
        TB, BT
    }
}

/*
 * Splits an XML mixed-content fragment into sentences and keeps two forms of each: a CRC form,
 * where the listed feature attributes of special elements are dropped, and a FULL form, which
 * keeps them. A constructor parses the fragment under a wrapper root, and processContent walks it.
 * processMixedContent writes ordinary tags and recurses, processSpecialElement writes special
 * elements with a numbered sequence attribute, and processPlainTextFromString breaks text after a
 * period and a space. These calls share createNewSentences, specialSentences and sequenceIds, and
 * splitting is off inside every written element, so breaks only happen in text directly under the
 * wrapper root. getIdentifiedSentences merges text-free sentences into the one before them, and
 * substituteTagSequences uses two visitors to align a target's special elements with a source's by
 * sequence number.
 */
package com.elnenex.translation.client.util;

import com.elnenex.core.model.util.Collections;
import com.elnenex.core.model.util.Strings;
import com.elnenex.core.service.util.Characters;
import com.elnenex.core.service.util.xml.DOM4J;
import com.google.common.xml.XmlEscapers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import org.dom4j.Attribute;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.Node;
import org.dom4j.VisitorSupport;

public class MixedContentSentenceParser {

    /**
     * Name of the attribute that numbers special elements; CRC_ORDER always sorts it last, and
     * both visitors match source and target elements by its value.
     */
    private static final String SEQUENCE = "sequence";

    /**
     * CRC selects sentences whose special elements keep only non-feature attributes plus sequence;
     * FULL selects the same sentences with the feature attributes kept.
     */
    public static enum SentenceDiscriminator {CRC, FULL};

    /**
     * Sentence index to the last sequence number given to a special element in that sentence, so
     * the next unnumbered special element there gets one more.
     */
    private final Map<Integer, Integer> sequenceIds = new HashMap<> ();

    /**
     * Static and shared by every instance and both visitors: element name to the attribute names
     * that are left out of the CRC form of that element. Its keys decide which elements count as
     * special.
     */
    private static Map<String, Set<String>> specialFeatureAttributes = new HashMap<> ();

    /**
     * Sentence index to the FULL form of that sentence, present only for sentences that hold a
     * special element. Every step that appends to a CRC sentence also appends to the entry at the
     * same index when one exists, so the two forms stay in step.
     */
    private final Map<Integer, String> specialSentences = new HashMap<> ();

    private Element mixedContent;

    /**
     * Filled by processContent, which appends to it; getIdentifiedSentences works on copies, so
     * repeated calls do not change it.
     */
    private final List<String> sentencesForCRC = new ArrayList<> ();

    /**
     * Turned off while the body of a written or special element is processed, and turned back on
     * by the same call that turned it off.
     */
    private boolean createNewSentences = true;

    /**
     * Namespace of the wrapper root when it has one; elements in it are written without an xmlns
     * declaration. It stays null when setDefaultNamespace is not called or the root has no
     * namespace.
     */
    private Namespace defaultNamespace;

    static {
        // Only length elements are special; their precision, rounding, unit and aspect attributes
        // appear in the FULL form only, and sequence is rebuilt by processSpecialElement.
        specialFeatureAttributes.put ("length",
                new HashSet<String> (Arrays.asList ("conversion-precision",
                        "conversion-rounding", "conversion-unit", "aspect", "sequence")));
    }

    /**
     * Leaves mixedContent unset, so setMixedContent and then processContent must be called before
     * sentences are read.
     */
    MixedContentSentenceParser () {
    }

    /**
     * Unlike the other ways in, this does not call processContent; the caller must call it after
     * this.
     */
    public void setMixedContent (String mixedContent) {
        // The wrapper declares a default namespace, so unprefixed elements inherit it and, once
        // setDefaultNamespace records it, are written without an xmlns declaration.
        this.mixedContent = DOM4J.parse ("<root xmlns=\"http://www.vendor.example\" >" + mixedContent
                + "</root>").getRootElement ();
        setDefaultNamespace ();

    }

    public Element getMixedContent () {
        return mixedContent;
    }

    /**
     * Needs mixedContent to be set; if the root has no namespace, an earlier value is kept.
     */
    public void setDefaultNamespace () {

        if (!mixedContent.getNamespace ().equals (Namespace.NO_NAMESPACE))
            defaultNamespace = mixedContent.getNamespace ();
    }

    /**
     * The plain wrapper has no namespace, so defaultNamespace stays null and any element namespace
     * gets declared when written.
     */
    public MixedContentSentenceParser (String mixedContent) {
        this.mixedContent = DOM4J.parse ("<root>" + mixedContent + "</root>").getRootElement ();
        setDefaultNamespace ();
        this.processContent ();
    }

    /**
     * Passing false turns off splitting from the start, so all text of the fragment goes into a
     * single sentence.
     */
    public MixedContentSentenceParser (String mixedContent, boolean createNewSentences) {
        this.createNewSentences = createNewSentences;
        this.mixedContent = DOM4J.parse ("<root>" + mixedContent + "</root>").getRootElement ();
        setDefaultNamespace ();
        this.processContent ();
    }

    /**
     * Does not call setDefaultNamespace, so defaultNamespace is null and every non-empty element
     * namespace is declared when written.
     */
    public MixedContentSentenceParser (Element mixedContent) {
        this.mixedContent = mixedContent;
        this.processContent ();
    }

    /**
     * Builds fresh lists: the CRC list copies the parsed sentences, and the FULL list is the same
     * copy with each index that has a special entry replaced by that entry. Both lists keep the
     * same length until joinEmptySources merges them in step.
     */
    public Map<SentenceDiscriminator, List<String>> getIdentifiedSentences () {

        Map<SentenceDiscriminator, List<String>> sentenceMap = new HashMap<SentenceDiscriminator, List<String>> ();
        List<String> sentences = new ArrayList<String> ();
        sentences.addAll (sentencesForCRC);
        sentenceMap.put (SentenceDiscriminator.CRC, sentences);

        List<String> fullSentences = new ArrayList<String> ();
        fullSentences.addAll (sentencesForCRC);

        if (hasSpecialSentences ()) {

            for (int index = 0;index < fullSentences.size ();index++) {

                if (specialSentences.keySet ().contains (index))
                    fullSentences.set (index, specialSentences.get (index));
            }
        }
        sentenceMap.put (SentenceDiscriminator.FULL, fullSentences);

        // Join empty sources
        joinEmptySources (sentenceMap);
        return sentenceMap;
    }

    /**
     * Merges each sentence with no real text into the sentence before it, in both lists at once,
     * then passes every sentence in both lists through Strings.normalise. Only the CRC list
     * decides which sentences are merged.
     */
    private static void joinEmptySources (Map<SentenceDiscriminator, List<String>> sentenceMap) {

        // Indexes are inserted at the front, so the list runs from highest to lowest and a removal
        // never shifts an index still waiting. Example: blank sentences 3 and 4 give [4, 3]; 4
        // joins 3, then the new 3 joins 2.
        List<Integer> untranslatableSentences = new ArrayList<Integer> ();
        int index = 0;

        for (String sentence : sentenceMap.get (SentenceDiscriminator.CRC)) {

            // Each CRC sentence is re-parsed on its own under a wrapper root, which relies on its
            // tags being balanced within the sentence.
            Element mixedContent = DOM4J.parse ("<root>" + sentence + "</root>")
                    .getRootElement ();

            if (mixedContent.isTextOnly ()) {

                if (mixedContent.getText ().trim ().isEmpty ())
                    untranslatableSentences.add (0, index);

            } else if (!mixedContent.hasMixedContent ()) {

                // Sentences that dom4j reports as neither text-only nor mixed are flagged as
                // having no translatable text.
                untranslatableSentences.add (0, index);
            } else {

                // Mixed sentences are flagged when their direct text children hold only
                // whitespace, for example a space between two elements.
                StringBuilder textContent = new StringBuilder ();

                for (Iterator<Node> it = mixedContent.nodeIterator ();it.hasNext ();) {

                    Node node = it.next ();

                    if (node.getNodeType () == Node.TEXT_NODE)
                        textContent.append (node.getText ());
                }

                if (textContent.toString ().trim ().isEmpty ())
                    untranslatableSentences.add (0, index);
            }

            index++;
        }

        if (!untranslatableSentences.isEmpty ()) {

            for (Integer sentenceIndex : untranslatableSentences) {

                // A blank first sentence has no sentence before it, so it stays as it is.
                if (sentenceIndex > 0) {
                    // Concat with previous
                    sentenceMap
                    .get (SentenceDiscriminator.CRC)
                    .set (
                            sentenceIndex - 1,
                            sentenceMap
                            .get (SentenceDiscriminator.CRC).get (sentenceIndex - 1)
                            .concat (
                                    sentenceMap.get (SentenceDiscriminator.CRC)
                                    .get (sentenceIndex)));

                    // The CRC and FULL lists are changed at the same index, so their sentences
                    // keep matching positions.
                    sentenceMap.get (SentenceDiscriminator.CRC)
                    .remove (sentenceIndex.intValue ());

                    sentenceMap
                    .get (SentenceDiscriminator.FULL)
                    .set (
                            sentenceIndex - 1,
                            sentenceMap
                            .get (SentenceDiscriminator.FULL).get (sentenceIndex - 1)
                            .concat (
                                    sentenceMap.get (SentenceDiscriminator.FULL)
                                    .get (sentenceIndex)));

                    sentenceMap.get (SentenceDiscriminator.FULL).remove (sentenceIndex.intValue ());

                }

            }
        }

        // Runs after all merges, so the loop covers the final, shorter lists.
        for (int trimIndex = 0;trimIndex < sentenceMap.get (SentenceDiscriminator.CRC)
                .size ();trimIndex++) {

            sentenceMap.get (SentenceDiscriminator.CRC).set (trimIndex,
                    Strings.normalise (sentenceMap.get (SentenceDiscriminator.CRC).get (trimIndex)));
            sentenceMap.get (SentenceDiscriminator.FULL)
                    .set (trimIndex,
                            Strings.normalise (sentenceMap.get (SentenceDiscriminator.FULL).get (
                                    trimIndex)));
        }
    }

    private boolean hasSpecialSentences () {

        if (specialSentences.isEmpty ())
            return false;

        return true;
    }

    /**
     * Returns the live map, not a copy; changes made through it affect later calls to
     * getIdentifiedSentences.
     */
    public Map<Integer, String> getSpecialSentences () {
        return specialSentences;
    }

    /**
     * Gathers the source's special elements that have a sequence attribute into the shared map,
     * keyed by sequence number, and counts them.
     */
    private static class SourceVisitor extends VisitorSupport {

        /**
         * Counts every sequenced special element, including ones whose number is already in the
         * map.
         */
        private int sequenceTags = 0;
        private final Map<Integer, Element> sequenceTagMap;

        public SourceVisitor (Map<Integer, Element> sequenceTagMap) {
            this.sequenceTagMap = sequenceTagMap;
        }

        /**
         * True when at least one was found and no number repeats. Example: sequences 1, 2, 2 give
         * a count of 3 and a map size of 2, so this is false.
         */
        public boolean hasUniqueSequenceTags () {
            return sequenceTags > 0 && sequenceTagMap.size () == sequenceTags;
        }

        @Override
        public void visit (Element sourceNode) {

            // Accept visits the element it is called on and all of its descendants, so nested
            // special elements are found too.
            if (specialFeatureAttributes.containsKey (sourceNode.getName ())) {

                if (!sourceNode.attributeValue (SEQUENCE, "").isEmpty ()) {

                    Integer sequenceNumber = Integer
                            .valueOf (sourceNode.attributeValue (SEQUENCE));
                    sequenceTags++;

                    // On a repeated number the first element found is kept.
                    if (!sequenceTagMap.containsKey (sequenceNumber)) {
                        sequenceTagMap.put (sequenceNumber, sourceNode);
                    }
                }
            }
        }
    }

    /**
     * Aligns the target's sequenced special elements with the source elements of the same number
     * and gathers attributes to remove. It reads the map filled by SourceVisitor.
     */
    private static class TargetVisitor extends VisitorSupport {

        /**
         * Attributes are gathered here and detached only after the visit, so no attribute list is
         * changed while it is being iterated.
         */
        private final List<Attribute> attributesForPruning = new ArrayList<Attribute> ();
        private int sequenceTags = 0;
        private final Map<Integer, Element> sequenceTagMap;

        public List<Attribute> getAttributesForPruning () {
            return attributesForPruning;
        }

        public TargetVisitor (Map<Integer, Element> sequenceTagMap) {
            this.sequenceTagMap = sequenceTagMap;
        }

        /**
         * The count goes down once per sequenced target element, so this only checks that the
         * target has as many as the source has distinct numbers, not that the numbers match.
         * Example: source 1 and 2, target 1 and 3 passes, and element 3 is left unchanged.
         */
        public boolean hasprocessedAllSequenceTags () {
            return sequenceTags < 0 && sequenceTagMap.size () + sequenceTags == 0;
        }

        @Override
        public void visit (Element targetNode) {

            if (specialFeatureAttributes.containsKey (targetNode.getName ())) {

                if (!targetNode.attributeValue (SEQUENCE, "").isEmpty ()) {

                    Integer sequenceNumber = Integer.valueOf (targetNode.attributeValue (SEQUENCE));
                    sequenceTags--;

                    if (sequenceTagMap.containsKey (sequenceNumber)) {

                        Element sourceNode = sequenceTagMap.get (sequenceNumber);
                        
                        // Add any missing attributes to target
                        for (Iterator<Attribute> sourceIterator = sourceNode.attributeIterator (); sourceIterator
                                .hasNext ();) {

                            Attribute attribute = sourceIterator.next ();
                            // Source values replace target values of the same name, and missing
                            // source attributes are added, so afterwards the target holds every
                            // source attribute.
                            targetNode.addAttribute (attribute.getName (),
                                    attribute.getValue ());
                        }

                        // Prune attributes which do not appear in source

                        for (Iterator<Attribute> targetIterator = targetNode.attributeIterator (); targetIterator
                                .hasNext ();) {
                            Attribute attribute = targetIterator.next ();

                            // Since every source attribute is now on the target, this marks the
                            // target-only attributes, and also any whose source value is empty.
                            if (sourceNode.attributeValue (attribute.getName (), "")
                                    .isEmpty ()) {
                                attributesForPruning.add (attribute);
                            }
                        }

                        // Now sort attributes in CRC order
                        Collections.sort (targetNode.attributes (),
                                CRC_ORDER);
                    }
                }
            }
        }
    }

    /**
     * Puts sequence after every other attribute, and orders the rest by name and then by value.
     * Example: sequence, aspect, conversion-unit becomes aspect, conversion-unit, sequence.
     */
    private static final Comparator<Attribute> CRC_ORDER = new Comparator<Attribute> () {
        @Override
        public int compare (Attribute first, Attribute second) {

            if (first.getName ().equals (SEQUENCE)) {
                return 1;
            }

            if (second.getName ().equals (SEQUENCE)) {
                return -1;
            }

            if (first.getName ().equals (second.getName ())) {

                return first.getValue ().compareTo (second.getValue ());
            } else {

                return first.getName ().compareTo (second.getName ());
            }
        }
    };

    /**
     * Returns the target fragment with the attributes of its special elements taken from the
     * matching source elements, or null when either side has no special element, the source
     * repeats a sequence number, or the counts differ. Example: source has length sequence 1 with
     * conversion-unit mm and target has length sequence 1 with aspect x; the target gains
     * conversion-unit mm, and aspect is removed.
     */
    public static String substituteTagSequences (String sourceSentence,
            String targetSentence) {

        MixedContentSentenceParser sourceParser = new MixedContentSentenceParser (sourceSentence);
        MixedContentSentenceParser targetParser = new MixedContentSentenceParser (targetSentence);

        // hasSpecialSentences is true only when processContent met at least one length element,
        // whether or not it had a sequence attribute.
        if (sourceParser.hasSpecialSentences () && targetParser.hasSpecialSentences ()) {

            Map<Integer, Element> sequenceTagMap = new HashMap<Integer, Element> ();

            // Visit source
            SourceVisitor sourceVisitor = new SourceVisitor (sequenceTagMap);

            sourceParser.getMixedContent ().accept (sourceVisitor);
            // A repeated or missing sequence number on the source side ends here with null, before
            // the target is changed.
            if (sourceVisitor.hasUniqueSequenceTags ()) {

                // Visit target
                TargetVisitor targetVisitor = new TargetVisitor (sequenceTagMap);

                targetParser.getMixedContent ().accept (targetVisitor);

                // Detaching happens only when the counts agree; otherwise the gathered attributes
                // stay in place and null is returned.
                if (targetVisitor.hasprocessedAllSequenceTags ()) {

                    for (Iterator<Attribute> attributeIterator = targetVisitor
                            .getAttributesForPruning ().listIterator (); attributeIterator
                            .hasNext ();) {

                        Attribute attribute = attributeIterator.next ();
                        // Prune invalid attribute
                        attribute.detach ();
                    }

                    // Serialises the changed target element, not its sentence lists, which were
                    // built before the change.
                    return DOM4J.getMixedContent (targetParser.getMixedContent (), true);
                }
            }
        }

        return null;
    }

    /**
     * The parsed result is appended to sentencesForCRC, so a second call adds a second copy of the
     * sentences.
     */
    public void processContent () {

        List<String> sentences = new ArrayList<String> ();

        // A root holding only text goes straight to the text splitter as a new sentence.
        if (mixedContent.isTextOnly () && mixedContent.elements ().isEmpty ()) {

            processAsPlainText (mixedContent, sentences, true);

        } else {

            // parentElement true keeps the wrapper root's own tags out of the sentences, and
            // splitting stays on for its direct text.
            processMixedContent (mixedContent, sentences, true, true);
        }

        sentencesForCRC.addAll (sentences);

    }

    /**
     * Appends one element to the sentence list: the tag with any namespace and escaped attributes
     * when parentElement is false, then each child in order, then the closing tag. It returns the
     * flag of its last text, special or element child, which tells the next sibling to start a new
     * sentence, and false when there is no such child.
     */
    boolean processMixedContent (Element element, List<String> sentences, boolean newSentence,
            boolean parentElement) {

        boolean beginNew = createNewSentences && newSentence;
        boolean noNewSentences = false;
        String tagName = "";
        int currentSentenceIndex = 0;

        // After this block beginNew is always false, so a first child only starts a new sentence
        // if splitting is on and an earlier child asked for it. An empty list gets a sentence so
        // the last index always exists.
        if (beginNew || sentences.isEmpty ()) {
            sentences.add ("");
            beginNew = false;

        }

        currentSentenceIndex = sentences.size () - 1;

        // The start tag is left open without its closing angle bracket; the first child closes it,
        // or the element self-closes at the end.
        if (!parentElement) {
            // Process tag and attributes
            StringBuilder tag = new StringBuilder ();
            String prefix = "";

            if (!element.getNamespacePrefix ().isEmpty ())
                tagName = element.getNamespacePrefix () + ":";

            tagName = tagName.concat (element.getName ());
            tag.append ("<").append (tagName);

            // Process namespace and any attributes
            Namespace namespace = element.getNamespace ();

            // A declaration is written only for a namespace that is not absent and not the default
            // one.
            if (!namespace.equals (Namespace.NO_NAMESPACE)
                    && !namespace.equals (defaultNamespace)
                    && !namespace.toString ().isEmpty ()) {

                prefix = namespace.getPrefix ();

                // An empty prefix with a URI gives a default xmlns declaration; a prefix gives
                // xmlns with that prefix.
                if (prefix.isEmpty () && !namespace.getURI ().isEmpty ())
                    tag.append (" xmlns=\"").append (namespace.getURI ()).append ("\"");
                else if (!prefix.isEmpty ())
                    tag.append (" xmlns:").append (prefix).append ("=\"").append (namespace.getURI ()).append ("\"");
            }

            for (Iterator<Attribute> it = element.attributeIterator (); it
                    .hasNext ();) {

                Attribute attribute = it.next ();
                tag.append (" ").append (attribute.getName ()).append ("=\"")
                        .append (XmlEscapers.xmlAttributeEscaper ().escape (attribute.getText ())).append ("\"");
            }

            // The same tag goes into the FULL entry at this index when there is one, so the two
            // forms keep the same markup.
            sentences.set (currentSentenceIndex,
                    sentences.get (currentSentenceIndex).concat (tag.toString ()));

            // Add tag to original sentence String
            if (specialSentences.containsKey (currentSentenceIndex)) {

                specialSentences.put (currentSentenceIndex,
                        specialSentences.get (currentSentenceIndex).concat (tag.toString ()));
            }
        }

        boolean startElement = true;
        // The children are copied into a list so the ListIterator can step back after reading
        // ahead past a run of text nodes.
        List<Node> nodeList = new ArrayList<Node> ();

        for (Iterator<Node> nodeIterator = element.nodeIterator (); nodeIterator.hasNext ();) {
            nodeList.add (nodeIterator.next ());
        }

        for (ListIterator<Node> it = nodeList.listIterator ();it.hasNext ();) {

            Node node = it.next ();
            // Read again for each child, because the child before may have added sentences.
            currentSentenceIndex = sentences.size () - 1;

            if (node.getNodeType () == Node.ELEMENT_NODE) {

                // Only the first element or text child closes the start tag, and comments or other
                // node kinds are skipped without closing it.
                if (startElement && !parentElement) {

                    sentences.set (currentSentenceIndex,
                            sentences.get (currentSentenceIndex).concat (">"));

                    if (specialSentences.containsKey (currentSentenceIndex)) {

                        specialSentences.put (currentSentenceIndex,
                                specialSentences.get (currentSentenceIndex).concat (">"));
                    }

                    startElement = false;
                }

                // Inside a written element, splitting is switched off so a sentence break never
                // falls between its opening and closing tags. noNewSentences records that this
                // call switched it off, so only this call turns it back on, after its closing tag.
                if (createNewSentences && !parentElement) {

                    noNewSentences = true;
                    createNewSentences = false;
                }

                // Special elements write their own tag and sequence attribute; other elements
                // recurse with parentElement false so their tags are written.
                if (specialFeatureAttributes.keySet ().contains (node.getName ()))

                    beginNew = processSpecialElement ((Element) node, sentences);
                else {

                    beginNew = processMixedContent ((Element) node, sentences,
                            beginNew, false);
                }

            } else if (node.getNodeType () == Node.TEXT_NODE) {

                if (startElement && !parentElement) {

                    if (createNewSentences && !parentElement) {

                        noNewSentences = true;
                        createNewSentences = false;
                    }

                    sentences.set (currentSentenceIndex,
                            sentences.get (currentSentenceIndex).concat (">"));

                    if (specialSentences.containsKey (currentSentenceIndex))

                        specialSentences.put (currentSentenceIndex,
                                specialSentences.get (currentSentenceIndex).concat (">"));

                    startElement = false;
                }

                // Adjacent text nodes are joined so one scan sees text that spans them; any
                // non-text node ends the run.
                String text = node.getText ();

                boolean foundAllConsecutiveTextNodes = false;

                while (!foundAllConsecutiveTextNodes) {

                    if (it.hasNext ()) {

                        Node nextNode = it.next ();

                        if (nextNode.getNodeType () == Node.TEXT_NODE) {

                            text += nextNode.getText ();

                        } else {

                            foundAllConsecutiveTextNodes = true;
                            // Steps back so the outer loop's next call returns the node that ended
                            // the run.
                            it.previous ();
                        }
                    } else
                        foundAllConsecutiveTextNodes = true;
                }

                // The text continues the last sentence unless beginNew is set, which happens when
                // the child before ended with a period.
                beginNew = processPlainTextFromString (text,
                        sentences, beginNew);
            }
        }

        currentSentenceIndex = sentences.size () - 1;

        if (!parentElement) {

            // Still true when no element or text child was written, as for an empty element or one
            // holding only a comment, so the tag self-closes.
            if (startElement) {

                sentences.set (currentSentenceIndex, sentences.get (currentSentenceIndex)
                        .concat ("/>"));

                if (specialSentences.containsKey (currentSentenceIndex)) {
                    specialSentences.put (currentSentenceIndex, specialSentences
                            .get (currentSentenceIndex).concat ("/>"));
                }

            } else {

                sentences.set (currentSentenceIndex, sentences.get (currentSentenceIndex)
                        .concat ("</" + tagName + ">"));

                if (specialSentences.containsKey (currentSentenceIndex)) {

                    specialSentences.put (currentSentenceIndex,
                            specialSentences.get (currentSentenceIndex)
                                    .concat ("</" + tagName + ">"));
                }

                // Only the call that turned splitting off turns it back on, and only after its
                // closing tag is written.
                if (noNewSentences) {
                    createNewSentences = true;
                    noNewSentences = false;
                }
            }

        }
        return beginNew;
    }

    /**
     * Writes a special element into the last sentence twice over: the CRC sentence keeps only
     * non-feature attributes plus sequence, and the FULL entry also keeps the feature attributes.
     * Its body is processed with splitting off, and it returns whether the body text ended with a
     * period.
     */
    boolean processSpecialElement (Element element, List<String> sentences) {

        boolean beginNew = false;

        if (sentences.isEmpty ()) {

            sentences.add ("");
        }

        int sentenceIndex = sentences.size () - 1;
        String tagName = "";

        if (!element.getNamespacePrefix ().isEmpty ())
            tagName = element.getNamespacePrefix () + ":";

        tagName = tagName.concat (element.getName ());
        // The CRC builder starts from the CRC sentence. The FULL builder starts from the special
        // entry when an earlier special element in this sentence made one, and otherwise from the
        // CRC sentence, since both forms are equal until then.
        StringBuilder sentenceForCRC = new StringBuilder (sentences.get (sentenceIndex));
        StringBuilder originalSentence = new StringBuilder ();

        if (specialSentences.containsKey (sentenceIndex)) {

            originalSentence.append (specialSentences.get (sentenceIndex));

        } else {

            originalSentence.append (sentences.get (sentenceIndex));
        }

        boolean sequenceIdFound = false;
        sentenceForCRC.append ("<" + tagName);
        originalSentence.append ("<" + tagName);
        // Process namespace and any attributes
        String prefix = "";
        String uri = "";

        Namespace namespace = element.getNamespace ();

        if (!namespace.equals (Namespace.NO_NAMESPACE)
                && !namespace.equals (defaultNamespace)
                && !namespace.toString ().isEmpty ()) {

            prefix = namespace.getPrefix ();
            uri = namespace.getURI ();

            if (!prefix.isEmpty () && !namespace.getURI ().isEmpty ()) {
                prefix = "xmlns:" + prefix;
            } else
                prefix = "xmlns";

            sentenceForCRC.append (" ").append (prefix).append ("=\"")
                    .append (uri).append ("\"");
            originalSentence.append (" ").append (prefix).append ("=\"")
            .append (uri).append ("\"");
        }

        // Sort attributes in CRC order
        Collections.sort (element.attributes (), CRC_ORDER);

        // Process the sequence attributes that depends on the tag name
        for (Iterator<Attribute> it = element.attributeIterator (); it.hasNext ();) {

            Attribute attribute = it.next ();

            // The name was checked against specialFeatureAttributes by the caller, so the lookup
            // finds a set.
            if (specialFeatureAttributes.get (element.getName ())
                    .contains (attribute.getName ())) {

                if (attribute.getName ().equals (SEQUENCE)) {
                    // An explicit sequence number replaces the counter for this sentence; a
                    // non-numeric value makes Integer.valueOf throw NumberFormatException.
                    sequenceIds.put (sentenceIndex, Integer.valueOf (attribute.getText ()));
                    sequenceIdFound = true;
                } else
                    originalSentence.append (" ").append (attribute.getName ())
                            .append ("=\"").append (XmlEscapers.xmlAttributeEscaper ().escape (attribute.getText ()))
                            .append ("\"");
            } else {

                sentenceForCRC.append (" ").append (attribute.getName ()).append ("=\"")
                        .append (XmlEscapers.xmlAttributeEscaper ().escape (attribute.getText ())).append ("\"");
                originalSentence.append (" ").append (attribute.getName ()).append ("=\"")
                .append (XmlEscapers.xmlAttributeEscaper ().escape (attribute.getText ())).append ("\"");
            }
        }

        // Without an explicit number, the counter for the sentence goes up by one. Example: two
        // unnumbered length elements in a sentence get 1 and 2, and one after sequence 5 gets 6.
        if (!sequenceIdFound) {

            if (!sequenceIds.containsKey (sentenceIndex))
                sequenceIds.put (sentenceIndex, 1);
            else
                sequenceIds.put (sentenceIndex, sequenceIds.get (sentenceIndex) + 1);
        }

        // Add sequence attribute
        originalSentence.append (" ").append (SEQUENCE).append ("=\"")
        .append (sequenceIds.get (sentenceIndex))
        .append ("\"");

        sentenceForCRC.append (" ").append (SEQUENCE).append ("=\"")
                .append (sequenceIds.get (sentenceIndex))
                .append ("\"");

        // An element with no child elements and no text self-closes, with nothing to process
        // inside it.
        if (element.elements ().isEmpty () && element.getText ().isEmpty ()) {

            sentenceForCRC.append ("/>");
            originalSentence.append ("/>");

            sentences.set (sentenceIndex, sentenceForCRC.toString ());

        } else {

            sentenceForCRC.append (">");
            originalSentence.append (">");

            sentences.set (sentenceIndex,
                    sentenceForCRC.toString ());

            // Marks where the body starts in the CRC sentence. Example: for a CRC sentence ending
            // in the opening tag at length 30, the body and closing tag are copied from position
            // 30 into the FULL form afterwards.
            int offset = sentenceForCRC.length ();
            // As in a written element, the body is never split, so the closing tag ends the
            // sentence that holds the opening tag.
            boolean splitting = createNewSentences;
            createNewSentences = false;

            if (element.isTextOnly () && element.elements ().isEmpty ()) {

                // newSentence false makes the body text continue the sentence that holds the
                // opening tag.
                beginNew = processAsPlainText (element, sentences, false);
            } else {

                beginNew = processMixedContent (element, sentences, false, true);
            }
            // Restores the saved value, whether splitting was on or off before.
            createNewSentences = splitting;

            sentences.set (sentenceIndex, sentences.get (sentenceIndex)
                    .concat ("</" + tagName + ">"));

            originalSentence.append (sentences.get (sentenceIndex).substring (offset));
        }

        // Overwrites anything the body processing appended to this entry with the full form built
        // here.
        specialSentences
        .put (sentenceIndex, originalSentence.toString ());

        return beginNew;
    }

    /**
     * Sends the element's text to the splitter; the element's own tags are not written.
     */
    boolean processAsPlainText (Element element, List<String> sentences, boolean newSentence) {

        String text = element.getText ();
        return processPlainTextFromString (text, sentences, newSentence);
    }

    /**
     * Escapes the text for XML content, joins it to the last sentence unless newSentence is set,
     * and either splits the result into sentences or, with splitting off, puts it back whole. It
     * returns true only when the final character of the joined text is a period.
     */
    boolean processPlainTextFromString (String rawText, List<String> sentences,
            boolean newSentence) {

        boolean complete = false;
        // Sentences hold escaped text, so joinEmptySources can re-parse them; for example, a
        // less-than sign becomes its entity.
        String escapedText = XmlEscapers.xmlContentEscaper ().escape (rawText);
        String text = escapedText;

        // If this is the first node of a mixed node then prepend text to any text of previous
        int sentenceStart = 0;
        int sentenceEnd = 0;
        int initialTextOffset = 0;

        // Prepend to previous sentence
        if (!newSentence && !sentences.isEmpty ()) {

            // The last sentence is removed and put back in front of the new text, and
            // initialTextOffset marks where the new text begins, so special entries only receive
            // the new part.
            int lastSentenceIndex = sentences.size () - 1;
            initialTextOffset = sentences.get (lastSentenceIndex).length ();
            text = sentences.get (lastSentenceIndex).concat (text);
            sentences.remove (lastSentenceIndex);
        }

        int currentSentenceIndex = 0;

        // With splitting off, the joined text goes back as a single sentence. The loop below still
        // runs, but only to set the period flag.
        if (!createNewSentences) {

            sentences.add (text);
            currentSentenceIndex = sentences.size () - 1;

            // Add text to original sentence String
            if (specialSentences.containsKey (currentSentenceIndex)) {

                specialSentences.put (currentSentenceIndex,
                        specialSentences.get (currentSentenceIndex).concat (escapedText));
            }
        }

        // The popped sentence was scanned when its own text came, so the scan starts at its last
        // character: a break never falls inside markup that it already holds.
        for (int index = Math.max (0, initialTextOffset - 1);index < text.length ();index++) {

            char c = text.charAt (index);

            // The last character ends the current sentence, which holds everything from the last
            // break.
            if (index == (text.length () - 1)) {

                // Last character closes the current sentence
                sentenceEnd = index + 1;

                if (createNewSentences) {

                    sentences.add (text.substring (sentenceStart, sentenceEnd));
                    currentSentenceIndex = sentences.size () - 1;

                    // Add text to original sentence String
                    if (specialSentences.containsKey (currentSentenceIndex)) {

                        specialSentences.put (currentSentenceIndex,
                                specialSentences.get (currentSentenceIndex).concat (
                                        text.substring (initialTextOffset, sentenceEnd)));
                    }
                }

                // A trailing space makes this false. Example: Stop. returns true, while Stop. with
                // a trailing space returns false.
                if (c == '.')
                    complete = true;

            } else if (index == (text.length () - 2)) {

                // A period followed by a final space breaks before the space, which then becomes a
                // sentence of its own in the last-character branch and is merged back later by
                // joinEmptySources.
                char next = text.charAt (index + 1);

                if (c == '.' && next == ' ') {
                    sentenceEnd = index + 1;

                    if (createNewSentences) {

                        sentences.add (text.substring (sentenceStart, sentenceEnd));
                        currentSentenceIndex = sentences.size () - 1;

                        // Add text to original sentence String
                        if (specialSentences.containsKey (currentSentenceIndex)) {

                            specialSentences.put (currentSentenceIndex,
                                    specialSentences.get (currentSentenceIndex).concat (
                                            text.substring (initialTextOffset, sentenceEnd)));
                        }
                    }

                    sentenceStart = sentenceEnd;
                }

            } else {

                // Is this a sentence start
                char next = text.charAt (index + 1);

                // A break needs a period, a space, then a character that Characters.isLowerCase
                // rejects. Example: Cut. Fold it. gives Cut. and a second sentence starting with
                // the space, while e.g. the stays whole because the t is lowercase.
                if (c == '.' && next == ' ' && !Characters.isLowerCase (text.charAt (index + 2))) {

                    sentenceEnd = index + 1;

                    if (createNewSentences) {

                        sentences.add (text.substring (sentenceStart, sentenceEnd));
                        currentSentenceIndex = sentences.size () - 1;

                        // Add text to original sentence String
                        if (specialSentences.containsKey (currentSentenceIndex)) {

                            specialSentences.put (currentSentenceIndex,
                                    specialSentences.get (currentSentenceIndex).concat (
                                            text.substring (initialTextOffset, sentenceEnd)));
                        }
                    }

                    sentenceStart = sentenceEnd;
                    // Moves the offset to the break, so later special-entry appends only take text
                    // after it.
                    initialTextOffset = sentenceEnd;
                }
            }
        }

        // The caller uses this flag as beginNew for the next sibling, so text after a sentence
        // that ends with a period starts a new sentence.
        return complete;
    }
}

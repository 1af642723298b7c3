package com.elnenex.core.service.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Util for paging
 *
 */
public class Paging {

	/**
	 * Divide content into pages
	 *
	 * @param content the whole dataset
	 * @param pageSize the maximum elements per page
	 * @return a list of lists, which contain the pages
	 */
	public static <T> List<List<T>> getPages(List<T> content, int pageSize) {
		if (pageSize > content.size()) {
			pageSize = content.size();
		}
		// E.g. 10 items with size 4 give ceil(2.5) = 3 pages: [0,4), [4,8), [8,10). Empty content
		// gives 0/0 = NaN, cast to 0 pages.
		int pageCount = (int) Math.ceil((double) content.size() / (double) pageSize);

		List<List<T>> pages = new ArrayList<>(pageCount);

		for (int i = 0; i < pageCount; ++i) {
			int fromIndex = i * pageSize;
			int toIndex = Math.min((i + 1) * pageSize, content.size());
			// Pages are views backed by content.
			pages.add(content.subList(fromIndex, toIndex));
		}
		
		return pages;
	}

}

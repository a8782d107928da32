package com.selberio.util;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.PriorityQueue;

/**
 * 重新定义模板版本
 * 
 */
public final class Std {

	/**
	 * Half-open index range [from, to); from equals to when the range is empty.
	 */
	public static class Range {
		public int from;
		public int to;
		public Range(int f,int t){
			from=f;
			to=t;
		}
	}
	/**
	 * 从[idxFrom,idxTo)的范围内查找不小于val的最早位置
	 * 
	 * @param c
	 *            被查找的列表
	 * @param idxFrom
	 *            查找范围起点
	 * @param idxTo
	 *            查找范围终点(不包含)
	 * @param val
	 *            需要查找的值
	 * @param comp
	 *            值比较器
	 * @return
	 */
	public static <T> int lowerBound(ArrayList<T> c, int idxFrom, int idxTo,
			T val, Comparator<T> comp) {
		// Binary search over a range that must already be sorted by comp. An empty or inverted
		// range skips the loop and returns idxFrom.
		int count = idxTo - idxFrom;
		int first = idxFrom;
		while (count > 0) {
			int step = count / 2, it = first + step;
			T v = c.get(it);
			if (comp.compare(v, val) < 0) {
				first = it + 1;
				// Drops the probe and everything before it, so count shrinks by step+1.
				count -= step + 1;
			} else
				count = step;
		}
		return first;
	}

	/**
	 * 从[idxFrom,idxTo)的范围内查找大于val的最早位置
	 * 
	 * @param c
	 *            被查找的列表
	 * @param idxFrom
	 *            查找范围起点
	 * @param idxTo
	 *            查找范围终点(不包含)
	 * @param val
	 *            需要查找的值
	 * @param comp
	 *            值比较器
	 * @return
	 */
	public static <T> int upperBound(ArrayList<T> c, int idxFrom, int idxTo,
			T val, Comparator<T> comp) {
		int count = idxTo - idxFrom;
		int first = idxFrom;
		while (count > 0) {
			int step = count / 2, it = first + step;
			T v = c.get(it);
			// Using <= rather than < steps past equal elements, so the result is the first index
			// strictly greater than val.
			if (comp.compare(v, val) <= 0) {
				first = it + 1;
				count -= step + 1;
			} else
				count = step;
		}
		return first;
	}
	
	/**
	 * 找到[idxFrom,idxTo)范围内一段值等于该值的区间[from,to)，第二个元素为最后相等元素的下一个
	 * @param c 被查找的列表
	 * @param idxFrom
	 *            查找范围起点
	 * @param idxTo
	 *            查找范围终点(不包含)
	 * @param val
	 *            需要查找的值
	 * @param comp
	 *            值比较器
	 * @return
	 */
	public static <T> Range equalRange(ArrayList<T> c, int idxFrom, int idxTo,
			T val, Comparator<T> comp) {
		int count = idxTo - idxFrom;
		int first = idxFrom;
		while (count > 0) {
			int step = count / 2, it = first + step;
			T v = c.get(it);
			int compr = comp.compare(v, val);
			if (compr < 0) {
				first = it + 1;
				count -= step + 1;
			} else if (compr > 0) {
				count = step;
			} else {
				// 已经找到一个值相等的元素
				Range range=new Range(0, 0);
				// Elements before first are less than val and elements after first+count are
				// greater, so only these two subranges need searching.
				range.from=lowerBound(c, first, it, val, comp);
				range.to=upperBound(c, it+1, first+count, val, comp);
				return range;
			}
		}
		// No equal element was found: the empty range at the insertion point, the same index
		// lowerBound would give.
		return new Range(first, first);
	}
	/**
	 * 对ArrayList上的[idxFrom,idxTo)范围内排序，排前midPos个元素
	 * @param c
	 * @param idxFrom
	 * @param idxMid
	 * @param idxTo
	 * @param comp
	 */
	public static <T> void partialSort(ArrayList<T> c, int idxFrom, int idxMid, int idxTo, Comparator<T> comp){
		// Fewer than one element to keep means nothing to sort.
		if(idxMid-idxFrom<1)return;
		// 使用堆辅助排序，保留idxMid-idxFrom个值
		PriorityQueue<T> pq=new PriorityQueue<T>(idxMid-idxFrom,comp);
		int i=idxFrom;
		for(;i<idxMid;++i){
			pq.add(c.get(i));
		}
		for(i=idxMid;i<idxTo;++i){
			if(comp.compare(pq.element(), c.get(i))<0){
				// 队列中最小的元素比第i个元素小，将其换下
				T p=pq.poll();
				pq.add(c.get(i));
				// The displaced element goes back into the tail, so the list keeps the same
				// elements overall.
				c.set(i, p);
			}
		}
		// 输出排序好的值
		for(i=idxMid-1;i>=idxFrom;--i){
			c.set(i, pq.poll());
		}
	}
}

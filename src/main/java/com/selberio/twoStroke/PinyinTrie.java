/*
 * Stores pinyin strings in a trie and answers queries on it: whether a string is stored, how many
 * stored strings extend a prefix, which strings complete a prefix, a rewrite pass, and longest
 * matches. Edge keys are character code minus 97, so 'a' is key 0. An insertion walks from the
 * root, creating nodes as needed; it increments prefixes on every node it passes through and words
 * on the node where it ends. Queries follow the same edges and read those counters. The listing
 * methods share one depth-first walk that rebuilds each string from edge keys by adding 97 back.
 */
package com.selberio.twoStroke;

import android.annotation.SuppressLint;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 
 * 
 * 基本功能： 用字典树(Trie)保存有效拼音，用于检索和匹配拼音
 * 
 * 具体实现 这种数据结构主要由root和Vertex组成，root为Vertex类型，Vertex点表示节点信息，边表示
 * 26个字母，每次添加一个拼音则从root开始，再到相应的边去寻找，走到最后的节点加一，这样就相当于给节点加权值，
 * 表示在这个节点这个拼音就构成一个有效拼音整体。每次查找的时候能够走到权值不为0的节点就判定这个拼音是一个有效的拼音。
 */
public class PinyinTrie {
	/**
	 * 字典树的根节点
	 * 
	 **/
	private Vertex root = new Vertex();

	/**
	 * 定义节点类型，节点有三个特征：在此结束的拼音数量；经过此节点继续延伸的拼音数量；从此节点出发的边
	 * 
	 **/
	@SuppressLint("UseSparseArrays")
	protected class Vertex {
		/**
		 * words counts insertions that ended at this node, so a duplicate insert makes it 2;
		 * prefixes counts insertions that continued past this node.
		 */
		protected int words = 0;
		protected int prefixes = 0;
		protected HashMap<Integer, Vertex> edges = new HashMap<Integer, Vertex>();
	}

	/**
	 * 列出字典树中保存的所有拼音
	 * 
	 * @return 所有拼音的列表
	 * 
	 **/
	public List<String> listAllWords() {
		List<String> words = new ArrayList<String>();
		HashMap<Integer, Vertex> edges = root.edges;
		Iterator<Map.Entry<Integer, Vertex>> eachTails = edges.entrySet()
				.iterator();
		while (eachTails.hasNext()) {
			Map.Entry<Integer, Vertex> etchTail = eachTails.next();
			// Adding 97 turns a key back into its letter; key 0 gives 'a'.
			String childPinyin = "" + (char) (etchTail.getKey() + 97);
			depthFirstSearchWords(words, etchTail.getValue(), childPinyin);
		}
		return words;
	}

	/**
	 * 判断输入的拼音是不是正确的拼音
	 * 
	 * @param pinyin
	 *            输入的拼音
	 * @return 如果countWords大于0则说明字符串属于正确的拼音
	 * 
	 **/
	public boolean isPinyin(String pinyin) {
		return countWords(pinyin) > 0;
	}

	/**
	 * 深度搜索递归的方式去添加这个项到相应的拼音的列表中
	 * 
	 * @param v
	 *            当前节点
	 * @param parent
	 *            到达当前节点的拼音字符串
	 * @param list
	 *            这个递归结束后最终返回的集合
	 * 
	 **/
	private void depthFirstSearchWords(List<String> list, Vertex v,
			String parent) {
		// A node that ends a word adds its path before visiting its children, so a word comes
		// before its longer extensions; sibling order follows HashMap iteration.
		if (v.words != 0) {
			list.add(parent);
		}
		Iterator<Map.Entry<Integer, Vertex>> wordIterator = v.edges.entrySet()
				.iterator();
		while (wordIterator.hasNext()) {
			Map.Entry<Integer, Vertex> etchWordMap = wordIterator.next();
			String childPinyin = parent + (char) (etchWordMap.getKey() + 97);
			depthFirstSearchWords(list, etchWordMap.getValue(), childPinyin);
		}
	}

	/**
	 * 返回经过该前缀节点后继续延伸的拼音数量
	 * 
	 * @param prefix
	 *            输入的拼音串
	 * @return 拼音的数量
	 * 
	 **/
	public int countPrefixes(String prefix) {
		return countPrefixes(root, prefix);
	}

	/**
	 * 递归走到前缀对应的节点，返回该节点的prefixes值；找不到对应的边时返回0
	 * 
	 * @param v
	 *            当前节点
	 * @param prefix
	 *            剩余的拼音字符串
	 * @return 该节点的prefixes值
	 * 
	 **/
	private int countPrefixes(Vertex v, String prefix) {
		int intReturn;
		if (prefix.length() == 0) {
			intReturn = v.prefixes;
		} else {
			Character key = prefix.charAt(0);
			// The prefix is not lowercased here, so an uppercase letter such as 'A' gives key -32,
			// finds no edge, and the result is 0.
			Integer index = key - 97;
			if (v.edges.containsKey(index)) {
				intReturn = countPrefixes(v.edges.get(index),
						prefix.substring(1));
			} else {
				intReturn = 0;
			}
		}
		return intReturn;
	}

	/**
	 * Walks the lowercased head to its node and lists every stored word that is strictly longer
	 * than head. The returned strings start with head exactly as it was passed. A letter with no
	 * edge returns an empty list, and head itself is never included.
	 */
	public List<String> listpreWords(String head) {

		List<String> Plist = new ArrayList<String>();
		Vertex v = root;
		HashMap<Integer, Vertex> edges = root.edges;
		char w[] = head.toCharArray();
		for (int i = 0; i < w.length; i++) {
			Character key = w[i];
			key = Character.toLowerCase(key);
			int index = key - 97;
			if (v.edges.containsKey(index)) {
				v = v.edges.get(index);
			} else {
				return Plist;
			}
		}
		Iterator<Map.Entry<Integer, Vertex>> eachTails = v.edges.entrySet()
				.iterator();
		while (eachTails.hasNext()) {
			Map.Entry<Integer, Vertex> etchTail = eachTails.next();
			String childPinyin = head + (char) (etchTail.getKey() + 97);
			depthFirstSearchWords(Plist, etchTail.getValue(), childPinyin);
		}
		return Plist;
	}

	/**
	 * Does the same walk as listpreWords, then keeps only strings whose length equals size; for
	 * head "zh" and size 3, a stored "zha" stays and "zhang" is dropped.
	 */
	public List<String> getListWords(String head, int size) {

		List<String> Plist = new ArrayList<String>();
		Vertex v = root;
		HashMap<Integer, Vertex> edges = root.edges;
		char w[] = head.toCharArray();
		for (int i = 0; i < w.length; i++) {
			Character key = w[i];
			key = Character.toLowerCase(key);
			int index = key - 97;
			if (v.edges.containsKey(index)) {
				v = v.edges.get(index);
			} else {
				return Plist;
			}
		}
		Iterator<Map.Entry<Integer, Vertex>> eachTails = v.edges.entrySet()
				.iterator();
		while (eachTails.hasNext()) {
			Map.Entry<Integer, Vertex> etchTail = eachTails.next();
			String childPinyin = head + (char) (etchTail.getKey() + 97);
			depthFirstSearchWords(Plist, etchTail.getValue(), childPinyin);
		}
		for (int i = 0; i < Plist.size(); i++) {
			if (Plist.get(i).length() != size) {
				Plist.remove(i);
				// Stepping i back after a removal makes the next check read the element that
				// shifted into slot i.
				i--;
			}
		}
		return Plist;
	}

	public int countWords(String word) {
		return countWords(root, word);
	}

	/**
	 * 递归计算这个拼音的取值是不是正确的拼音字符串，这其中包括去试相应的边，如果所有都存在且终点有权值，那么就是正确的拼音
	 * 
	 * @param v
	 *            当前节点
	 * @param suffix
	 *            剩余的拼音字符串
	 * @return 该拼音被添加的次数，0表示不是拼音
	 * 
	 **/
	private int countWords(Vertex v, String suffix) {
		// When no input is left, the count at the node reached is returned, so an empty word reads
		// the root's count.
		if (suffix.length() == 0) {
			return v.words;
		} else {
			Character key = suffix.charAt(0);
			int index = key - 97;
			if (v.edges.containsKey(index)) {
				return countWords(v.edges.get(index), suffix.substring(1));
			} else {
				return 0;
			}
		}
	}

	/**
	 * 简单的插入函数，对外的接口
	 * 
	 * @param pyString
	 *            插入的有效的拼音字符串
	 * 
	 **/
	public void addPinyinStringIntoTrieTree(String pyString) {
		addPinyinString(root, pyString);
	}

	/**
	 * 添加一个拼音进入数据结构中
	 * 
	 * @param student
	 *            当前节点
	 * @param pyString
	 *            拼音字符串
	 * 
	 **/
	private void addPinyinString(Vertex student, String pyString) {
		// An empty string ends at the node it starts on; for example, inserting "" increments the
		// root's word count.
		if (pyString.length() == 0) {
			student.words++;
		} else {
			student.prefixes++;
			Character key = pyString.charAt(0);
			// Letters are lowercased before indexing, but any other character still gets an edge
			// keyed by its code minus 97.
			int index = Character.toLowerCase(key) - 97;
			if (!student.edges.containsKey(index)) {
				student.edges.put(index, new Vertex());
			}
			addPinyinString(student.edges.get(index), pyString.substring(1));
		}
	}

	/**
	 * Follows edges greedily from the root. At the first letter with no edge, if the path so far
	 * ends on a stored word it becomes "*" and scanning restarts at that letter. Otherwise the
	 * letters consumed plus that letter are kept, and scanning restarts after it.
	 */
	public String replaceAll(String text) {

		char w[] = text.toCharArray();
		Vertex v = root;
		String string = "";
		String ret = "";
		for (int i = 0; i < w.length; i++) {
			Character key = w[i];
			key = Character.toLowerCase(key);
			int index = key - 97;
			if (v.edges.containsKey(index)) {
				string = string + key;
				v = v.edges.get(index);
			} else {
				if (v.words != 0) {
					ret = "" + "*";
					ret = ret + replaceAll(text.substring(i));
					return ret;
				} else {
					ret = string + key;
					ret = ret + replaceAll(text.substring(i + 1));
					return ret;
				}
			}

		}

		return "";
	}

	/**
	 * 得到最大匹配的单词
	 * 
	 * @param word
	 *            传入的拼音字符串
	 * @return 符合匹配的最大单词
	 * 
	 **/
	public String getMaxMatchWord(String word) {

		// string holds the letters matched so far; temp holds the longest proper prefix of it that
		// is a stored word.
		String string = "";
		String temp = "";
		char w[] = word.toCharArray();
		Vertex v = root;
		for (int i = 0; i < w.length; i++) {
			Character key = w[i];
			key = Character.toLowerCase(key);
			int index = key - 97;
			if (v.edges.containsKey(index)) {
				// This is checked before stepping, so temp records the word that ends at the node
				// being left. For example, with "xi" and "xian" stored, the input "xianq" sets
				// temp to "xi" and returns "xian" when 'q' finds no edge.
				if (v.words != 0) {
					temp = string;
				}
				string = string + key;
				v = v.edges.get(index);
			}

			else {
				// A dead end returns the word ending at the current node, or else the longest
				// shorter word saved in temp, or null if none was matched.
				if (v.words == 0)
					return temp.length() == 0 ? null : temp;
				else {
					return string;
				}
			}
		}
		// When all input is used and the path ends on a node that is not a word, temp is returned,
		// which is the empty string rather than null if nothing matched.
		if (v.words == 0)
			return temp;
		else {
			return string;
		}
	}
}

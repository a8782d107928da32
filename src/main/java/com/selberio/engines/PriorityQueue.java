package com.selberio.engines;

import com.selberio.util.Logger;

/**
 * Bounded candidate list kept in descending avgCharScore order; one extra slot lets an insert
 * shift past the last element.
 */
class PriorityQueue {
  private static final String LOG_TAG = PriorityQueue.class.getSimpleName();

  CandManager.Candidate[] list;
  int elementCount;

  public PriorityQueue(int size) {
    list = new CandManager.Candidate[size + 1];
    elementCount = 0;
  }

  public CandManager.Candidate get(int index) {
    return list[index];
  }

  public void clear() {
    elementCount = 0;
  }

  public int capacity() {
    return list.length;
  }

  public int size() {
    return elementCount;
  }

  public void push(CandManager.Candidate nsc) {
    if (nsc == null) {
      return;
    }

    int i = 0;
    // keep the list ordered by descending avgCharScore
    for (i = elementCount - 1; i >= 0; i--) {
      if(null==list[i]){
        Logger.e(LOG_TAG, "list[n] is null.");
        continue;
      }
      if (list[i].avgCharScore <= nsc.avgCharScore) {
        // Single characters past the first half and two-character phrases past the first three
        // quarters get their score set to Integer.MAX_VALUE as they move back.
        if (((list[i].charCount == 1 && i + 1 >= list.length / 2) || (list[i].charCount == 2 && i + 1 >= list.length * 3 / 4))) {
          /* single chars and two-char phrases moved into the back part get the maximum score */
          list[i].avgCharScore = Integer.MAX_VALUE;
        }
        // move elements of score <= score[m] backwards
        list[i + 1] = list[i];
      } else break;
    }

    // insert only if the candidate's char count allows this position
    if ((nsc.charCount == 1 && i < list.length / 2) || (nsc.charCount == 2 && i < list.length * 3 / 4) || (nsc.charCount > 2)) {
      list[i + 1] = nsc;
      // At full capacity the count stays unchanged, so the last element falls off.
      if (elementCount < (list.length - 1)) {
        elementCount++;
      }
    } else {
      // not inserted: move the shifted elements back into place
      for (int j = i + 1; j < elementCount; j++) {
        list[j] = list[j + 1];
      }
    }
  }

  public void remove(int pos) {
    for (int i = pos; i < elementCount - 1; i++) {
      list[i] = list[i + 1];
    }
    elementCount--;
  }

}

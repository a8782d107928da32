/*
 * Plain holder of the fields passed to IDictionary.query.
 */
package com.selberio.engines;

class QueryCondition {
  char [] key;
  int keyCount;
  int minCharCount;
  int firstSyll;
  boolean abbrevOnly;
}

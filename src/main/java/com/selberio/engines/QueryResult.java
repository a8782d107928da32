package com.selberio.engines;

/**
 * One dictionary match returned by IDictionary.query.
 */
class QueryResult {
  char word[] = new char[1];
  int charCount;
  int score;
  int dataPosition;				// usefull to modify the score of a certain phrase

  int flag;						// flag of the current word
  short reading[] = new short[1];
}

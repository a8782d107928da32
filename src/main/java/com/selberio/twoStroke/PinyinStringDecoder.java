/*
 * Ranks full pinyin syllables built from separate initial and final candidates. hmmDecoder pairs
 * every accepted initial with every accepted final. It scores each pair as initial probability
 * times a fixed initial-to-final weight times final probability, drops zero scores, and returns
 * the rest sorted from high to low through quickSortProb. The weights sit in a 23 by 33 matrix
 * whose row and column indices come from the two string-to-index maps filled in hashMapInit.
 * transitionMatrixInit uses the same index numbers, so the maps and the matrix must be changed
 * together; both are built once in the constructor and only read afterwards.
 */
package com.selberio.twoStroke;

import android.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PinyinStringDecoder {

    /**
     * Maps each final string to its column in mtransitionMatrix, 0 through 32. The order must
     * match the column header comment in transitionMatrixInit.
     */
    private HashMap<String, Integer> mvowelHashMap = new HashMap<String, Integer>();
    /**
     * Maps each initial string to its row in mtransitionMatrix, 0 through 22, from "b" at 0 to "w"
     * at 22.
     */
    private HashMap<String, Integer> mconsonantHashMap = new HashMap<String, Integer>();

    /**
     * Row is the initial index and column is the final index. Cells not assigned in
     * transitionMatrixInit keep Java's default 0.0, which marks a pair that hmmDecoder discards.
     * In every row each assigned cell holds 1 divided by the number of assigned cells, so a row
     * sums to about 1: row 3 ("f") has 10 cells of 0.1, and row 22 ("w") has 9 cells of 0.11111.
     */
    private double[][] mtransitionMatrix = new double[23][33];

    /**
     * Fills the lookup maps and the weight matrix that hmmDecoder reads, so both are ready before
     * any decoding call.
     */
    public PinyinStringDecoder(){
        hashMapInit();
        transitionMatrixInit();
    }

    // 输入：2个词组向量：声母组，韵母组
    // 输出：完整拼音序列列表及对应概率值列表（按概率由大到小排列）
    public Pair<List<String>, List<Double>> hmmDecoder ( List<Pair<List<String>, List<Double>>> PinyinList){

        // Fewer than two groups yields null rather than empty lists, so callers must check for
        // null; groups after the second are ignored.
        if( PinyinList.size() < 2) return null;

        // Index 0 holds the initial candidates and index 1 the final candidates. In each Pair,
        // first is the strings and second the matching probabilities, read with the same index, so
        // the two lists must be the same length.
        Pair<List<String>, List<Double> > consonantList = PinyinList.get(0);
        Pair<List<String>, List<Double> > vowelList = PinyinList.get(1);
        // decodeString and decodeProb stay parallel: entry k of one belongs to entry k of the
        // other, and the sort keeps them that way.
        List<String> decodeString = new ArrayList<String>();
        List<Double> decodeProb = new ArrayList<Double>();

        for(int i=0; i < consonantList.first.size(); i++){
            // Candidates rejected by PinyinTokenization.IsShengMu are skipped before any map
            // lookup.
            if (!PinyinTokenization.IsShengMu(consonantList.first.get(i))) continue;

            for (int j=0; j < vowelList.first.size(); j++){
                // Finals rejected by IsYunMu are skipped the same way; every accepted initial is
                // tried with every accepted final, so the work grows as initials times finals.
                if(!PinyinTokenization.IsYunMu(vowelList.first.get(j))) continue;

                // Concatenation gives the full syllable; for example, "zh" + "ang" gives "zhang".
                String presentPinyinString = consonantList.first.get(i) + vowelList.first.get(j);
                // Score = initial probability × matrix weight × final probability. Example: "b" at
                // 0.8 and "a" at 0.5 give 0.8 × 0.0625 × 0.5 = 0.025, since row 0 holds 0.0625 in
                // column 0.
                double presentProb = consonantList.second.get(i)
                        * mtransitionMatrix[mconsonantHashMap.get(consonantList.first.get(i))][mvowelHashMap.get(vowelList.first.get(j))]
                        * vowelList.second.get(j);
                // A zero weight means the pair is absent from the table. For example, "b" with
                // "ong" (column 20) is never assigned in row 0, so it scores 0 and is dropped.
                // Column 32 ("er") is assigned in no row, so it never yields a result. A zero
                // input probability drops the pair the same way.
                if(presentProb == 0) continue;

                decodeString.add(presentPinyinString);
                decodeProb.add(presentProb);
            }
        }

        // 针对概率由大到小排序处理
        quickSortProb(decodeString, decodeProb, 0, decodeString.size() - 1 );

        // The returned lists are the same ones that were filled and sorted; when no pair survives,
        // both are empty.
        Pair<List<String>, List<Double> > decodePinyin = new Pair<List<String>, List<Double>>(decodeString, decodeProb);
        return decodePinyin;
    }

    //  由大到小排列置信度
    private void quickSortProb(List<String> subString, List<Double> subProb, int start, int end){
        // Sorts the inclusive range start..end in place, moving each string with its probability.
        // The value first at start acts as pivot. It is swapped back and forth between i and j
        // until they meet, leaving it in its final slot with larger values to its left and smaller
        // or equal ones to its right. An empty input gives end = -1, so the loop and both
        // recursions are skipped. Example: for [0.2, 0.5, 0.1], j stops at 0.5 and the swap gives
        // [0.5, 0.2, 0.1]. i then moves to 1, the loop ends, and neither side has two elements.
        int i = start; int j = end;

        // 交换
        while( i < j){
            // 先看右边, 依次往左递减
            while ( i < j && subProb.get(i) >= subProb.get(j) ) {
                // The pivot is at i here; values not greater than it, ties included, stay on the
                // right.
                j--;
            }
            // j now holds a value larger than the pivot, so that value is swapped left and the
            // pivot moves to j.
            if ( i < j){
                double tempProb = subProb.get(i);
                subProb.set(i,subProb.get(j));
                subProb.set(j,tempProb);

                String tempString = subString.get(i);
                subString.set(i,subString.get(j));
                subString.set(j,tempString);
            }

            // 再看左边, 依次往右递增
            while ( i < j && subProb.get(i) > subProb.get(j)){
                // The pivot is now at j. Strictly larger values stay on the left, and the first
                // value less than or equal to it stops i.
                i++;
            }
            // The swap sends that value right and moves the pivot back to i, ready for the next
            // scan from the right.
            if( i < j){
                double tempProb = subProb.get(i);
                subProb.set(i,subProb.get(j));
                subProb.set(j,tempProb);

                String tempString = subString.get(i);
                subString.set(i,subString.get(j));
                subString.set(j,tempString);
            }
        }

        // 递归调用
        if ( ( i - start ) > 1){
            // The left part start..i-1 has i - start elements and is sorted only when it has at
            // least two; the pivot at i is already in place.
            quickSortProb(subString, subProb, start, i - 1);
        }
        // The right part i+1..end follows the same rule. Equal probabilities end up in no
        // guaranteed relative order.
        if ( ( end - i ) > 1){
            quickSortProb(subString, subProb, i + 1, end);
        }
    }

    /**
     * Gives row numbers 0 to 22 for the 23 initials and column numbers 0 to 32 for the 33 finals,
     * matching the 23 by 33 matrix. Adding an entry needs a matching row or column in
     * mtransitionMatrix and in transitionMatrixInit.
     */
    private void hashMapInit(){
        mconsonantHashMap.put("b",0);
        mconsonantHashMap.put("p",1);
        mconsonantHashMap.put("m",2);
        mconsonantHashMap.put("f",3);
        mconsonantHashMap.put("d",4);
        mconsonantHashMap.put("t",5);
        mconsonantHashMap.put("n",6);
        mconsonantHashMap.put("l",7);
        mconsonantHashMap.put("g",8);
        mconsonantHashMap.put("k",9);
        mconsonantHashMap.put("h",10);
        mconsonantHashMap.put("j",11);
        mconsonantHashMap.put("q",12);
        mconsonantHashMap.put("x",13);
        mconsonantHashMap.put("zh",14);
        mconsonantHashMap.put("ch",15);
        mconsonantHashMap.put("sh",16);
        mconsonantHashMap.put("r",17);
        mconsonantHashMap.put("z",18);
        mconsonantHashMap.put("c",19);
        mconsonantHashMap.put("s",20);
        mconsonantHashMap.put("y",21);
        mconsonantHashMap.put("w",22);

        // Finals are grouped by leading letter (the a-, e-, u-, o- and i- forms), followed by "v"
        // at 31 and "er" at 32.
        mvowelHashMap.put("a",0);
        mvowelHashMap.put("ai",1);
        mvowelHashMap.put("ao",2);
        mvowelHashMap.put("an",3);
        mvowelHashMap.put("ang",4);
        mvowelHashMap.put("e",5);
        mvowelHashMap.put("ei",6);
        mvowelHashMap.put("en",7);
        mvowelHashMap.put("eng",8);
        mvowelHashMap.put("u",9);
        mvowelHashMap.put("ui",10);
        mvowelHashMap.put("ue",11);
        mvowelHashMap.put("un",12);
        mvowelHashMap.put("ua",13);
        mvowelHashMap.put("uo",14);
        mvowelHashMap.put("uai",15);
        mvowelHashMap.put("uan",16);
        mvowelHashMap.put("uang",17);
        mvowelHashMap.put("o",18);
        mvowelHashMap.put("ou",19);
        mvowelHashMap.put("ong",20);
        mvowelHashMap.put("i",21);
        mvowelHashMap.put("iu",22);
        mvowelHashMap.put("ie",23);
        mvowelHashMap.put("in",24);
        mvowelHashMap.put("ing",25);
        mvowelHashMap.put("iang",26);
        mvowelHashMap.put("ian",27);
        mvowelHashMap.put("iao",28);
        mvowelHashMap.put("ia",29);
        mvowelHashMap.put("iong",30);
        mvowelHashMap.put("v",31);
        mvowelHashMap.put("er",32);
    }

    /**
     * Each chained assignment gives one row a single weight, 1 divided by how many finals that row
     * lists. Row 0 lists 16 columns and gets 0.0625, row 6 ("n") lists 25 and gets 0.04, and row 7
     * ("l") lists 26 and gets 0.038462. Row 0 is "b"; the other rows carry their initial as a
     * comment. Changing which columns a row lists means changing its value too, to keep the row
     * summing to about 1.
     */
    private void transitionMatrixInit(){
        //            a,ai,ao,an,ang,e,ei,  en, eng,  u,  ui,   ue,  un,      ua,uo, uai, uan, uang, o        ou   ong   i    iu     ie   in   ing  iang  ian  iao ia iong v   er
        mtransitionMatrix[0][0] = mtransitionMatrix[0][1] = mtransitionMatrix[0][2] = mtransitionMatrix[0][3] = mtransitionMatrix[0][4] = mtransitionMatrix[0][6] = mtransitionMatrix[0][7] = mtransitionMatrix[0][8] = mtransitionMatrix[0][9] = mtransitionMatrix[0][18] = mtransitionMatrix[0][21] = mtransitionMatrix[0][23] = mtransitionMatrix[0][24] = mtransitionMatrix[0][25] = mtransitionMatrix[0][27] = mtransitionMatrix[0][28] = 0.0625;
        // p
        mtransitionMatrix[1][0] = mtransitionMatrix[1][1] = mtransitionMatrix[1][2] = mtransitionMatrix[1][3] = mtransitionMatrix[1][4] = mtransitionMatrix[1][6] = mtransitionMatrix[1][7] = mtransitionMatrix[1][8] = mtransitionMatrix[1][9] = mtransitionMatrix[1][18] = mtransitionMatrix[1][19] = mtransitionMatrix[1][21] = mtransitionMatrix[1][23] = mtransitionMatrix[1][24] = mtransitionMatrix[1][25] = mtransitionMatrix[1][27] = mtransitionMatrix[1][28] = 0.058824;
        // m
        mtransitionMatrix[2][0] = mtransitionMatrix[2][1] = mtransitionMatrix[2][2] = mtransitionMatrix[2][3] = mtransitionMatrix[2][4] = mtransitionMatrix[2][5] = mtransitionMatrix[2][6] = mtransitionMatrix[2][7] = mtransitionMatrix[2][8] = mtransitionMatrix[2][9] = mtransitionMatrix[2][18] = mtransitionMatrix[2][19] = mtransitionMatrix[2][21] = mtransitionMatrix[2][22] = mtransitionMatrix[2][23] = mtransitionMatrix[2][24] = mtransitionMatrix[2][25] = mtransitionMatrix[2][27] = mtransitionMatrix[2][28] = 0.052632;
        // f
        mtransitionMatrix[3][0] = mtransitionMatrix[3][3] = mtransitionMatrix[3][4] = mtransitionMatrix[3][6] = mtransitionMatrix[3][7] = mtransitionMatrix[3][8] = mtransitionMatrix[3][9] = mtransitionMatrix[3][18] = mtransitionMatrix[3][19] = mtransitionMatrix[3][28] = 0.1;

        // d
        mtransitionMatrix[4][0] = mtransitionMatrix[4][1] = mtransitionMatrix[4][2] = mtransitionMatrix[4][3] = mtransitionMatrix[4][4] = mtransitionMatrix[4][5] = mtransitionMatrix[4][6] = mtransitionMatrix[4][7] = mtransitionMatrix[4][8] = mtransitionMatrix[4][9] = mtransitionMatrix[4][10] = mtransitionMatrix[4][12] = mtransitionMatrix[4][14] = mtransitionMatrix[4][16] = mtransitionMatrix[4][19] = mtransitionMatrix[4][20] = mtransitionMatrix[4][21] = mtransitionMatrix[4][22] = mtransitionMatrix[4][23] = mtransitionMatrix[4][25] = mtransitionMatrix[4][27] = mtransitionMatrix[4][28] = mtransitionMatrix[4][29] = 0.043478;
        // t
        mtransitionMatrix[5][0] = mtransitionMatrix[5][1] = mtransitionMatrix[5][2] = mtransitionMatrix[5][3] = mtransitionMatrix[5][4] = mtransitionMatrix[5][5] = mtransitionMatrix[5][6] = mtransitionMatrix[5][8] = mtransitionMatrix[5][9] = mtransitionMatrix[5][10] = mtransitionMatrix[5][12] = mtransitionMatrix[5][14] = mtransitionMatrix[5][16] =  mtransitionMatrix[5][19] = mtransitionMatrix[5][20] = mtransitionMatrix[5][21] = mtransitionMatrix[5][23] = mtransitionMatrix[5][25] = mtransitionMatrix[5][27] = mtransitionMatrix[5][28] = 0.05;
        // n
        mtransitionMatrix[6][0] = mtransitionMatrix[6][1] = mtransitionMatrix[6][2] = mtransitionMatrix[6][3] = mtransitionMatrix[6][4] = mtransitionMatrix[6][5] = mtransitionMatrix[6][6] = mtransitionMatrix[6][7] = mtransitionMatrix[6][8] = mtransitionMatrix[6][9] = mtransitionMatrix[6][11] = mtransitionMatrix[6][12] = mtransitionMatrix[6][14] = mtransitionMatrix[6][16] = mtransitionMatrix[6][19] = mtransitionMatrix[6][20] = mtransitionMatrix[6][21] = mtransitionMatrix[6][22] = mtransitionMatrix[6][23] = mtransitionMatrix[6][24] = mtransitionMatrix[6][25] = mtransitionMatrix[6][26] = mtransitionMatrix[6][27] = mtransitionMatrix[6][28] = mtransitionMatrix[6][31] = 0.04;
        // l
        mtransitionMatrix[7][0] = mtransitionMatrix[7][1] = mtransitionMatrix[7][2] = mtransitionMatrix[7][3] = mtransitionMatrix[7][4] = mtransitionMatrix[7][5] = mtransitionMatrix[7][6] = mtransitionMatrix[7][8] = mtransitionMatrix[7][9] = mtransitionMatrix[7][11] = mtransitionMatrix[7][12] = mtransitionMatrix[7][14] = mtransitionMatrix[7][16] = mtransitionMatrix[7][18] = mtransitionMatrix[7][19] = mtransitionMatrix[7][20] = mtransitionMatrix[7][21] = mtransitionMatrix[7][22] = mtransitionMatrix[7][23] = mtransitionMatrix[7][24] = mtransitionMatrix[7][25] = mtransitionMatrix[7][26] = mtransitionMatrix[7][27] = mtransitionMatrix[7][28] = mtransitionMatrix[7][29] = mtransitionMatrix[7][31] = 0.038462;
        // g
        mtransitionMatrix[8][0] = mtransitionMatrix[8][1] = mtransitionMatrix[8][2] = mtransitionMatrix[8][3] = mtransitionMatrix[8][4] = mtransitionMatrix[8][5] = mtransitionMatrix[8][6] = mtransitionMatrix[8][7] = mtransitionMatrix[8][8] = mtransitionMatrix[8][9] = mtransitionMatrix[8][10] = mtransitionMatrix[8][12] = mtransitionMatrix[8][13] = mtransitionMatrix[8][14] = mtransitionMatrix[8][15] = mtransitionMatrix[8][16] = mtransitionMatrix[8][17] = mtransitionMatrix[8][19] = mtransitionMatrix[8][20] = 0.052632;
        // k
        mtransitionMatrix[9][0] = mtransitionMatrix[9][1] = mtransitionMatrix[9][2] = mtransitionMatrix[9][3] = mtransitionMatrix[9][4] = mtransitionMatrix[9][5] = mtransitionMatrix[9][6] = mtransitionMatrix[9][7] = mtransitionMatrix[9][8] = mtransitionMatrix[9][9] = mtransitionMatrix[9][10] = mtransitionMatrix[9][12] = mtransitionMatrix[9][13] = mtransitionMatrix[9][14] = mtransitionMatrix[9][15] = mtransitionMatrix[9][16] = mtransitionMatrix[9][17] = mtransitionMatrix[9][19] = mtransitionMatrix[9][20] = 0.052632;
        // h
        mtransitionMatrix[10][0] = mtransitionMatrix[10][1] = mtransitionMatrix[10][2] = mtransitionMatrix[10][3] = mtransitionMatrix[10][4] = mtransitionMatrix[10][5] = mtransitionMatrix[10][6] = mtransitionMatrix[10][7] = mtransitionMatrix[10][8] = mtransitionMatrix[10][9] = mtransitionMatrix[10][10] = mtransitionMatrix[10][12] = mtransitionMatrix[10][13] = mtransitionMatrix[10][14] = mtransitionMatrix[10][15] = mtransitionMatrix[10][16] = mtransitionMatrix[10][17] = mtransitionMatrix[10][19] = mtransitionMatrix[10][20] = 0.052632;
        // j
        mtransitionMatrix[11][9] = mtransitionMatrix[11][11] = mtransitionMatrix[11][12] = mtransitionMatrix[11][16] = mtransitionMatrix[11][21] = mtransitionMatrix[11][22] = mtransitionMatrix[11][23] = mtransitionMatrix[11][24] = mtransitionMatrix[11][25] = mtransitionMatrix[11][26] = mtransitionMatrix[11][27] = mtransitionMatrix[11][28] = mtransitionMatrix[11][29] = mtransitionMatrix[11][30] = 0.071429;
        // q
        mtransitionMatrix[12][9] = mtransitionMatrix[12][11] = mtransitionMatrix[12][12] = mtransitionMatrix[12][16] = mtransitionMatrix[12][21] = mtransitionMatrix[12][22] = mtransitionMatrix[12][23] = mtransitionMatrix[12][24] = mtransitionMatrix[12][25] = mtransitionMatrix[12][26] = mtransitionMatrix[12][27] = mtransitionMatrix[12][28] = mtransitionMatrix[12][29] = mtransitionMatrix[12][30] = 0.071429;
        // x
        mtransitionMatrix[13][9] = mtransitionMatrix[13][11] = mtransitionMatrix[13][12] = mtransitionMatrix[13][16] = mtransitionMatrix[13][21] = mtransitionMatrix[13][22] = mtransitionMatrix[13][23] = mtransitionMatrix[13][24] = mtransitionMatrix[13][25] = mtransitionMatrix[13][26] = mtransitionMatrix[13][27] = mtransitionMatrix[13][28] = mtransitionMatrix[13][29] = mtransitionMatrix[13][30] = 0.071429;

        // zh
        mtransitionMatrix[14][0] = mtransitionMatrix[14][1] = mtransitionMatrix[14][2] = mtransitionMatrix[14][3] = mtransitionMatrix[14][4] = mtransitionMatrix[14][5] = mtransitionMatrix[14][6] = mtransitionMatrix[14][7] = mtransitionMatrix[14][8] = mtransitionMatrix[14][9] = mtransitionMatrix[14][10] = mtransitionMatrix[14][12] = mtransitionMatrix[14][13] = mtransitionMatrix[14][14] = mtransitionMatrix[14][15] = mtransitionMatrix[14][16] = mtransitionMatrix[14][17] = mtransitionMatrix[14][19] = mtransitionMatrix[14][20] = mtransitionMatrix[14][21] = 0.05;
        // ch
        mtransitionMatrix[15][0] = mtransitionMatrix[15][1] = mtransitionMatrix[15][2] = mtransitionMatrix[15][3] = mtransitionMatrix[15][4] = mtransitionMatrix[15][5] = mtransitionMatrix[15][7] = mtransitionMatrix[15][8] = mtransitionMatrix[15][9] = mtransitionMatrix[15][10] = mtransitionMatrix[15][12] = mtransitionMatrix[15][13] = mtransitionMatrix[15][14] = mtransitionMatrix[15][15] = mtransitionMatrix[15][16] = mtransitionMatrix[15][17] = mtransitionMatrix[15][19] = mtransitionMatrix[15][20] = mtransitionMatrix[15][21] = 0.052632;
        // sh
        mtransitionMatrix[16][0] = mtransitionMatrix[16][1] = mtransitionMatrix[16][2] = mtransitionMatrix[16][3] = mtransitionMatrix[16][4] = mtransitionMatrix[16][5] = mtransitionMatrix[16][6] = mtransitionMatrix[16][7] = mtransitionMatrix[16][8] = mtransitionMatrix[16][9] = mtransitionMatrix[16][10] = mtransitionMatrix[16][12] = mtransitionMatrix[16][13] = mtransitionMatrix[16][14] = mtransitionMatrix[16][15] = mtransitionMatrix[16][16] = mtransitionMatrix[16][17] = mtransitionMatrix[16][19] = mtransitionMatrix[16][21] = 0.052632;
        // r
        mtransitionMatrix[17][2] = mtransitionMatrix[17][3] = mtransitionMatrix[17][4] = mtransitionMatrix[17][5] = mtransitionMatrix[17][7] = mtransitionMatrix[17][8] = mtransitionMatrix[17][9] = mtransitionMatrix[17][10] = mtransitionMatrix[17][12] = mtransitionMatrix[17][13] = mtransitionMatrix[17][14] = mtransitionMatrix[17][16] = mtransitionMatrix[17][19] = mtransitionMatrix[17][20] = mtransitionMatrix[17][21] = 0.066667;

        // z
        mtransitionMatrix[18][0] = mtransitionMatrix[18][1] = mtransitionMatrix[18][2] = mtransitionMatrix[18][3] = mtransitionMatrix[18][4] = mtransitionMatrix[18][5] = mtransitionMatrix[18][6] = mtransitionMatrix[18][7] = mtransitionMatrix[18][8] = mtransitionMatrix[18][9] = mtransitionMatrix[18][10] = mtransitionMatrix[18][12] = mtransitionMatrix[18][14] = mtransitionMatrix[18][16] = mtransitionMatrix[18][19] = mtransitionMatrix[18][20] = mtransitionMatrix[18][21] = 0.058824;
        // c
        mtransitionMatrix[19][0] = mtransitionMatrix[19][1] = mtransitionMatrix[19][2] = mtransitionMatrix[19][3] = mtransitionMatrix[19][4] = mtransitionMatrix[19][5] = mtransitionMatrix[19][7] = mtransitionMatrix[19][8] = mtransitionMatrix[19][9] = mtransitionMatrix[19][10] = mtransitionMatrix[19][12] = mtransitionMatrix[19][14] = mtransitionMatrix[19][16] = mtransitionMatrix[19][19] = mtransitionMatrix[19][20] = mtransitionMatrix[19][21] = 0.0625;
        // s
        mtransitionMatrix[20][0] = mtransitionMatrix[20][1] = mtransitionMatrix[20][2] = mtransitionMatrix[20][3] = mtransitionMatrix[20][4] = mtransitionMatrix[20][5] = mtransitionMatrix[20][7] = mtransitionMatrix[20][8] = mtransitionMatrix[20][9] = mtransitionMatrix[20][10] = mtransitionMatrix[20][12] = mtransitionMatrix[20][14] = mtransitionMatrix[20][16] = mtransitionMatrix[20][19] = mtransitionMatrix[20][20] = mtransitionMatrix[20][21] = 0.0625;

        // y
        mtransitionMatrix[21][0] = mtransitionMatrix[21][2] = mtransitionMatrix[21][3] = mtransitionMatrix[21][4] = mtransitionMatrix[21][5] = mtransitionMatrix[21][9] = mtransitionMatrix[21][11] = mtransitionMatrix[21][12] = mtransitionMatrix[21][16] = mtransitionMatrix[21][18] = mtransitionMatrix[21][19] = mtransitionMatrix[21][20] = mtransitionMatrix[21][21] = mtransitionMatrix[21][24] = mtransitionMatrix[21][25] = 0.066667;
        // w
        mtransitionMatrix[22][0] = mtransitionMatrix[22][1] =  mtransitionMatrix[22][3] = mtransitionMatrix[22][4] = mtransitionMatrix[22][6] = mtransitionMatrix[22][7] = mtransitionMatrix[22][8] = mtransitionMatrix[22][9] = mtransitionMatrix[22][18] = 0.11111;
    }

}

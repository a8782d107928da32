/*
 * Finds the best segmentation of a typed reading over a lattice of candidates. addCand files each
 * candidate under the position where it ends. decode links each node to the best node ending where
 * it begins, then returns the candidates of the best path ending at pathSize in reading order.
 * Scores are negative costs, slot 0 holds a start node with no candidate, and clear or reconfig
 * must run between inputs to drop stale nodes.
 */
package com.selberio.engines;

import com.selberio.candidates.ICandidate;

class Decoder {

    int order;
    int pathSize;
    /**
     * nlist[e] is a singly linked list, through next, of nodes ending at reading position e.
     */
    Node[] nlist;

    public Decoder(int maxSize) {
        nlist = new Node[maxSize + 1];
        nlist[0] = new Node(0, 0, null);

    }

    int adjustScoreGetReadingLength(Node p, int param) {
        Node n;
        int realResult = 0;
        int fullLength = 0;
        int phraseCount = 0;

        for (n = p; n != null && n.cand != null; n = n.link) {
            realResult += n.cand.readingCharCount;
            fullLength += n.cand.getFullSpellingLength();
            phraseCount++;
        }

        // penalize paths whose full spelling is longer than the typed reading
        if (fullLength > param) {
            // Example: a full spelling of 12 against param 10 costs min(38400, 400) + 3000 = 3400,
            // and each phrase beyond the first costs 5000 more; the score is changed in place.
            p.pathScore -= Math.min(38400, 200 * (fullLength - param)) + 3000;
        }

        p.pathScore -= 5000 * (phraseCount - 1);
        return realResult;
    }

    public CandManager.Candidate[] decode(int param) {
        int i;
        Node p; // Path

        for (i = 1; i <= pathSize && i < nlist.length; i++) {
            for (Node n = nlist[i]; n != null; n = n.next) {
                // Starts far below any reachable score; it is halved so that adding a negative
                // increment to it cannot wrap around.
                n.pathScore = Integer.MIN_VALUE / 2;

                for (p = nlist[n.beg]; p != null; p = p.next) {
                    addPath(p, n);
                }
            }
        }

        CandManager.Candidate[] cands;
        int maxScore = Integer.MIN_VALUE;
        Node maxPath = null;

        for (p = nlist[Math.min(pathSize, nlist.length - 1)]; p != null; p = p.next) {
            if (p.pathScore > maxScore) {
                int realResult = adjustScoreGetReadingLength(p, param);

                // Checked again because adjustScoreGetReadingLength has just lowered the score;
                // paths covering fewer than param reading characters are rejected.
                if (p.pathScore > maxScore && realResult >= param) {
                    maxScore = p.pathScore;
                    maxPath = p;
                }
            }
        }

        int count = 0;

        for (p = maxPath; p != null && p.cand != null; p = p.link) {
            count++;
        }

        if (maxPath == null || count == 0) {
            cands = null;
        } else {
            cands = new CandManager.Candidate[count];

            i = 0;

            for (p = maxPath; p != null && p.cand != null; p = p.link) {
                // link walks from the last phrase back to the first, so the array is filled from
                // the end.
                cands[count - i - 1] = p.cand;
                i++;
            }
        }

        return cands;
    }

    void addPath(Node p, Node n) {
        if (n == null || n.cand == null) {
            return;
        }

        int cursorScore = n.nodeScore();
        int increment;

        // System
        if (cursorScore < 0) {
            increment = cursorScore;
        }
        // User
        else {
            increment = ContactDict.getScore(n.cand.charCount);
        }

        // The predecessor is the start node, so the path begins here with only this node's cost.
        if (p == null || p.cand == null) {
            n.link = p;
            n.pathScore = increment;
            return;
        }

        // System or multi-character contact phrase
        if ((cursorScore < 0
             || (n.cand.charCount > 1
                 && n.cand.phraseType.equals(ICandidate.PHRASE_TYPE.Contact)))
            && p.pathScore + increment < 0 && p.pathScore + increment > n.pathScore) {
            n.link = p;
            n.pathScore = p.pathScore + increment;
        }
    }

    void addCand(int beg, int end, CandManager.Candidate cand) {
        // Position 0 is reserved for the start node.
        if (end < 1) {
            throw new IllegalArgumentException("parameter end must be greater than 0");
        }

        Node n = new Node(beg, end, cand);

        n.next = nlist[end];
        nlist[end] = n;
    }

    public void clear() {
        pathSize = 0;

        for (int i = 1; i < nlist.length; i++) {
            nlist[i] = null;
        }
    }

    public void reconfig(int kMaxDim, int order) {
        pathSize = kMaxDim;

        // Nodes ending before order are kept for reuse, and the start node at 0 is never dropped.
        for (int i = Math.max(1, order); i < nlist.length; i++) {
            nlist[i] = null;
        }
    }

    class Node {

        Node next;
        Node link;
        int beg;
        int end;
        int pathScore;
        CandManager.Candidate cand;

        Node(int beg, int end, CandManager.Candidate cand) {
            this.beg = beg;
            this.end = end;
            this.cand = cand;
        }

        int nodeScore() {
            return cand.originScore;
        }
    }
}

/*
 * Orders incoming terminal output by sequence number with two counters. queued is the last
 * contiguous sequence accepted, and applied is the last one committed. enqueue advances queued
 * only on the exact next number, commitQueued copies queued into applied, and replay does both in
 * one step.
 */
package com.raltaro.android.feature.terminal;

public final class TerminalOutputCursor {
    public enum Decision { NEXT, DUPLICATE, GAP }

    private long queued;
    private long applied;

    public long getApplied() { return applied; }
    public long getQueued() { return queued; }

    public void reset(long cursor) { queued = cursor; applied = cursor; }

    public Decision classify(long seq) {
        // With queued at 5, seq 3 or 5 is DUPLICATE, 6 is NEXT, and 8 is GAP. A GAP leaves queued
        // at 5.
        if (seq <= queued) return Decision.DUPLICATE;
        return seq - queued == 1L ? Decision.NEXT : Decision.GAP;
    }

    public Decision enqueue(long seq) {
        Decision decision = classify(seq);
        if (decision == Decision.NEXT) queued = seq;
        return decision;
    }

    public void commitQueued() { applied = queued; }

    public Decision replay(long seq) {
        Decision decision = enqueue(seq);
        if (decision == Decision.NEXT) commitQueued();
        return decision;
    }
}

package com.fenteno.did;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

// State holder for the suspended executeCommand call; spilled locals keep the names coroutine debugging reads.
final class CentralManagerExecuteCommandContinuation extends ContinuationImpl {
    /**
     * Values executeCommand keeps across suspension points.
     */
    Object L$0;
    Object L$1;
    Object L$2;
    Object L$3;
    int label;
    Object result;
    final CentralManager manager;

    CentralManagerExecuteCommandContinuation(CentralManager manager,
            Continuation<? super CentralManagerExecuteCommandContinuation> continuation) {
        super((Continuation) continuation);
        this.manager = manager;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        // Kept for executeCommand to read when it resumes.
        this.result = result;
        // Marks the call as a resumption of this continuation
        label |= Integer.MIN_VALUE;
        // Passes this continuation back so executeCommand continues from the step recorded in
        // label.
        return manager.executeCommand(null, (Continuation) this);
    }
}

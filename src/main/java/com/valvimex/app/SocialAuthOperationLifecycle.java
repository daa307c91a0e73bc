package com.valvimex.app;

/**
 * Holds at most one active sign-in. signIn begins operations on Capacitor's plugin thread, while
 * provider callbacks and destroy run on the main thread, so every method holds the lock.
 */
final class SocialAuthOperationLifecycle {
    static final class Operation {
        private final Runnable cancelAction;
        private final Runnable cancelledSettlement;

        private Operation(Runnable cancelAction, Runnable cancelledSettlement) {
            this.cancelAction = cancelAction;
            this.cancelledSettlement = cancelledSettlement;
        }
    }

    private Operation active;
    private boolean destroyed;

    synchronized Operation beginCancellable(Runnable cancelAction, Runnable cancelledSettlement, Runnable busySettlement) {
        return begin(new Operation(cancelAction, cancelledSettlement), busySettlement);
    }

    synchronized Operation beginNonCancellable(Runnable busySettlement) {
        return begin(new Operation(null, null), busySettlement);
    }

    private Operation begin(Operation operation, Runnable busySettlement) {
        if (destroyed) return null;
        if (active != null) {
            busySettlement.run();
            return null;
        }
        active = operation;
        return operation;
    }

    synchronized void complete(Operation operation, Runnable settlement) {
        if (!isActive(operation)) return;
        active = null;
        settlement.run();
    }

    synchronized boolean continueIfActive(Operation operation, Runnable step) {
        if (!isActive(operation)) return false;
        step.run();
        return true;
    }

    synchronized boolean launchNonCancellableIfActive(Operation operation, Runnable launch) {
        return continueIfActive(operation, launch);
    }

    synchronized boolean isActive(Operation operation) {
        return operation != null && operation == active;
    }

    /** Ends the active operation; a cancellable one is cancelled and its call settled as cancelled. */
    synchronized void destroy() {
        destroyed = true;
        Operation operation = active;
        active = null;
        if (operation != null && operation.cancelAction != null) {
            operation.cancelAction.run();
            operation.cancelledSettlement.run();
        }
    }
}

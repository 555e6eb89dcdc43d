/*
 * Runs a full image request and a thumbnail request as one request: the thumbnail is begun first
 * and stopped once the full request succeeds. All state is read and written under a lock supplied
 * by the caller, and each canX check also asks the parent coordinator, if any. Running, completion
 * and cleared status come from the full request alone; the thumbnail only affects whether any
 * resource is set.
 */
package request;

import com.bumptech.glide.request.Request;
import com.bumptech.glide.request.RequestCoordinator;
import com.bumptech.glide.request.RequestCoordinator.RequestState;

public class ThumbnailRequestCoordinator
        implements RequestCoordinator, Request {
    public final Object lock;
    public final RequestCoordinator parent;
    public volatile Request fullRequest;
    public volatile Request thumbRequest;
    /**
     * Both states start CLEARED and are updated only by this class, not read back from the child
     * requests.
     */
    public RequestState fullState;
    public RequestState thumbState;
    public boolean isRunningDuringBegin;

    public ThumbnailRequestCoordinator(Object lock, RequestCoordinator parent) {
        this.fullState = RequestState.CLEARED;
        this.thumbState = RequestState.CLEARED;
        this.lock = lock;
        this.parent = parent;
    }

    /**
     * With no parent this coordinator is the root, so the parent checks pass.
     */
    private boolean parentCanSetImage() {
        return this.parent == null || this.parent.canSetImage(this);
    }

    private boolean parentCanNotifyCleared() {
        return this.parent == null || this.parent.canNotifyCleared(this);
    }

    private boolean parentCanNotifyStatusChanged() {
        return this.parent == null || this.parent.canNotifyStatusChanged(this);
    }

    /**
     * Must be called before any other method except isEquivalentTo, since those call into both
     * requests without null checks.
     */
    public void setRequests(Request full, Request thumb) {
        this.fullRequest = full;
        this.thumbRequest = thumb;
    }

    @Override
    public boolean isAnyResourceSet() {
        // True if either request has a resource, checking the thumbnail first.
        synchronized (this.lock) {
            if (!this.thumbRequest.isAnyResourceSet()) {
                return this.fullRequest.isAnyResourceSet();
            }
            return true;
        }
    }

    @Override
    public RequestCoordinator getRoot() {
        // Climbs parents to the top coordinator; a coordinator without a parent is its own root.
        RequestCoordinator requestCoordinator;
        synchronized (this.lock) {
            if (this.parent != null) {
                requestCoordinator = this.parent.getRoot();
            } else {
                requestCoordinator = this;
            }
        }
        return requestCoordinator;
    }

    @Override
    public void onRequestSuccess(Request requester) {
        synchronized (this.lock) {
            // Any requester other than the thumbnail is treated as the full request; its success
            // is passed up and stops a thumbnail that has not finished.
            if (requester.equals(this.thumbRequest)) {
                this.thumbState = RequestState.SUCCESS;
            } else {
                this.fullState = RequestState.SUCCESS;
                if (this.parent != null) {
                    this.parent.onRequestSuccess(this);
                }
                if (this.thumbState != RequestState.SUCCESS && this.thumbState != RequestState.FAILED) {
                    this.thumbRequest.clear();
                }
            }
        }
    }

    @Override
    public void clear() {
        synchronized (this.lock) {
            // Clearing isRunningDuringBegin tells a begin() in progress on this thread not to
            // start the full request.
            this.isRunningDuringBegin = false;
            this.fullState = RequestState.CLEARED;
            this.thumbState = RequestState.CLEARED;
            this.thumbRequest.clear();
            this.fullRequest.clear();
        }
    }

    @Override
    public boolean canNotifyStatusChanged(Request requester) {
        boolean canNotify;
        synchronized (this.lock) {
            if (parentCanNotifyStatusChanged()) {
                // Example: once the full request has succeeded, the thumbnail's status changes are
                // suppressed while the full request's own still go through.
                if (!requester.equals(this.fullRequest) && this.fullState == RequestState.SUCCESS) {
                    canNotify = false;
                } else {
                    canNotify = true;
                }
            } else {
                canNotify = false;
            }
        }
        return canNotify;
    }
    @Override
    public boolean canSetImage(Request requester) {
        synchronized (this.lock) {
            // The full request may set the image unless it is paused; the thumbnail may until the
            // full request has succeeded.
            return parentCanSetImage() && (requester.equals(this.fullRequest)
                    ? this.fullState != RequestState.PAUSED : this.fullState != RequestState.SUCCESS);
        }
    }

    @Override
    public boolean isCleared() {
        synchronized (this.lock) {
            return this.fullState == RequestState.CLEARED;
        }
    }

    @Override
    public boolean canNotifyCleared(Request requester) {
        synchronized (this.lock) {
            // Only the full request may report clearing, and only when neither request has set a
            // resource.
            return parentCanNotifyCleared() && requester.equals(this.fullRequest) && !isAnyResourceSet();
        }
    }

    @Override
    public void begin() {
        synchronized (this.lock) {
            // Set while starting so the full request is begun after the thumbnail.
            this.isRunningDuringBegin = true;
            try {
                // The thumbnail is not started again if the full request already succeeded or the
                // thumbnail is still running.
                if (!(this.fullState == RequestState.SUCCESS || this.thumbState == RequestState.RUNNING)) {
                    this.thumbState = RequestState.RUNNING;
                    this.thumbRequest.begin();
                }
                // If clear() runs on this thread during thumbRequest.begin(), isRunningDuringBegin
                // is false here and the full request is not begun.
                if (this.isRunningDuringBegin && this.fullState != RequestState.RUNNING) {
                    this.fullState = RequestState.RUNNING;
                    this.fullRequest.begin();
                }
            } finally {
                this.isRunningDuringBegin = false;
            }
        }
    }

    @Override
    public boolean isEquivalentTo(Request other) {
        // Compares without the lock: two coordinators match when both full and both thumbnail
        // requests are equivalent, where a null request on this side matches only a null on the
        // other.
        boolean fullEquivalent;
        boolean thumbEquivalent = true;
        if (other instanceof ThumbnailRequestCoordinator) {
            ThumbnailRequestCoordinator o = (ThumbnailRequestCoordinator) other;
            if (this.fullRequest == null ? o.fullRequest == null : this.fullRequest.isEquivalentTo(o.fullRequest)) {
                fullEquivalent = true;
            } else {
                fullEquivalent = false;
            }
            if (fullEquivalent) {
                if (this.thumbRequest == null) {
                    if (o.thumbRequest != null) {
                        thumbEquivalent = false;
                    }
                } else if (!this.thumbRequest.isEquivalentTo(o.thumbRequest)) {
                    thumbEquivalent = false;
                }
                if (thumbEquivalent) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean isRunning() {
        synchronized (this.lock) {
            return this.fullState == RequestState.RUNNING;
        }
    }

    @Override
    public void pause() {
        synchronized (this.lock) {
            // Only requests that have neither succeeded nor failed are paused, so a finished
            // result is kept.
            if (this.thumbState != RequestState.SUCCESS && this.thumbState != RequestState.FAILED) {
                this.thumbState = RequestState.PAUSED;
                this.thumbRequest.pause();
            }
            if (this.fullState != RequestState.SUCCESS && this.fullState != RequestState.FAILED) {
                this.fullState = RequestState.PAUSED;
                this.fullRequest.pause();
            }
        }
    }
    @Override
    public boolean isComplete() {
        synchronized (this.lock) {
            return this.fullState == RequestState.SUCCESS;
        }
    }

    @Override
    public void onRequestFailed(Request requester) {
        synchronized (this.lock) {
            // Failure is matched against the full request, so any other requester counts as the
            // thumbnail; only a full failure reaches the parent.
            if (requester.equals(this.fullRequest)) {
                this.fullState = RequestState.FAILED;
                if (this.parent != null) {
                    this.parent.onRequestFailed(this);
                }
            } else {
                this.thumbState = RequestState.FAILED;
            }
        }
    }
}

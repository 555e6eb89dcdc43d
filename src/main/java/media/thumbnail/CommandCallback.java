/*
 * Hooks a command runner calls on start, success, failure and finish.
 */
package media.thumbnail;

public abstract class CommandCallback {
    
    public abstract void onStart();
    public abstract void onSuccess(String output);
    public abstract void onFailure(String error);
    public abstract void onFinish();
}

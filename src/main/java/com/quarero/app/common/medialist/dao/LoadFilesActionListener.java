/*
 * Base callback for a file-loading action. Each underscore-prefixed method forwards to its
 * overridable hook. It posts the hook to the given Handler's thread, or calls it directly on the
 * caller's thread when the Handler is null. Subclasses override only the hooks they need.
 */
package com.quarero.app.common.medialist.dao;

import android.os.Handler;

import com.quarero.app.common.medialist.beans.MediaItem;

import java.util.List;

public class LoadFilesActionListener {
    private Handler uiHandler;

    public LoadFilesActionListener(Handler uiHandler){
        this.uiHandler = uiHandler;
    }

    public void _onPreAction(){
        if(null != uiHandler){
            // Posting runs the hook later, in the order the posts were made.
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    onPreAction();
                }
            });
        }else{
            onPreAction();
        }
    }

    public void _onActionFailed(final String msg){
        if(null != uiHandler){
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    onActionFailed(msg);
                }
            });
        }else{
            onActionFailed(msg);
        }
    }

    public void _onActionSucceed(final List<MediaItem> items){
        if(null != uiHandler){
            // The list is passed by reference, so changes the caller makes before the post runs
            // are visible to the hook.
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    onActionSucceed(items);
                }
            });
        }else{
            onActionSucceed(items);
        }
    }

    public void _onActionDone(){
        if(null != uiHandler){
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    onActionDone();
                }
            });
        }else{
            onActionDone();
        }
    }

    /**
     * The default hooks do nothing.
     */
    public void onPreAction(){};
    public void onActionFailed(String msg){};
    public void onActionSucceed(List<MediaItem> items){};
    public void onActionDone(){};

    public Handler getUiHandler() {
        return uiHandler;
    }

}

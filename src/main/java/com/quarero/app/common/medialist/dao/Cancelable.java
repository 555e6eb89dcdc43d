/*
 * Marks work as canceled and, once a Downloader is attached, also stops that downloader's
 * in-flight request.
 */
package com.quarero.app.common.medialist.dao;

public class Cancelable {
    private Downloader downloader ;
    public boolean canceled = false;

    public void cancel(){
        this.canceled = true;
        if(downloader != null){
            this.downloader.stop();
        }
    }

    public void setDownloader(Downloader downloader){
        this.downloader = downloader;
    }
}

/*
 * Starts the mstar device layer: registers the application with the DVRConfig identifiers, then
 * initialises plugins. AppContext must already hold the Application, since the code casts it.
 */
package com.quarero.app.mstar;

import com.quarero.app.common.helper.DRApplication;
import com.quarero.app.mstar.config.DVRConfig;
import com.quarero.app.mstar.helper.PluginHelper;

import app.media.AppContext;

public class MstarLauncher {

    public static void boot() {
        DRApplication.code((android.app.Application) AppContext.get(), DVRConfig.CODE, DVRConfig.IC_CHIP, DVRConfig.SOLUTION, DVRConfig.MANUFACTURER);
        PluginHelper.init(AppContext.get());
    }
}

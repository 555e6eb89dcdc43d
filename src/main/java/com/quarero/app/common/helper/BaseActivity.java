/*
 * Base activity that applies the chosen status-bar colour each time a layout is set and, on API 35
 * and newer, pads the layout's root view by the system-bar insets. The two-argument setContentView
 * stores the colour so later layout calls reuse it, and subclasses return false from
 * initFitsSystemWindows to skip the padding.
 */
package com.quarero.app.common.helper;

import androidx.core.graphics.Insets;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.ViewCompat;

import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

public abstract class BaseActivity extends AppCompatActivity {
    //状态栏颜色
    private int color = Color.WHITE;

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Uses the colour last stored by the two-argument overload, or white if none was given.
        getWindow().setStatusBarColor(color);

        //添加androidx边缘边衬区域获取
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            if (initFitsSystemWindows()) {
                // The listener goes on the first child of the content frame, the layout's root, so
                // the layout must already be inflated by the call above.
                ViewCompat.setOnApplyWindowInsetsListener(((ViewGroup) findViewById(android.R.id.content))
                                .getChildAt(0), (v, windowInsetsCompat) -> {
                            Insets insets = windowInsetsCompat.getInsets(WindowInsetsCompat.Type.systemBars());
                            // This overwrites the root's own padding; for example a 24px status
                            // bar and a 48px navigation bar give top 24 and bottom 48.
                            v.setPadding(insets.left, insets.top,
                                    insets.right, insets.bottom);
                            // The insets are returned unconsumed, so child views still receive
                            // them.
                            return windowInsetsCompat;
                        }
                );
            }
        }
    }

    /**
     * 设置状态栏颜色
     */
    public void setStatusBarColor(int color){
        // Changes the colour for now only; the stored colour is not updated, so a later
        // setContentView sets it back.
        getWindow().setStatusBarColor(color);
    }

    /**
     * 设置布局和状态栏颜色
     */
    public void setContentView(int layoutResID, int color) {
        // Stored before inflation so the one-argument overload picks it up.
        this.color = color;
        setContentView(layoutResID);
    }

    /**
     * 是否适配androidx边缘边衬(只对API35以上起作用)
     *
     * @return true则适配
     */
    public boolean initFitsSystemWindows() {
        return true;
    }
}

/*
 * The about screen with its back control, showing the author layout.
 */
package com.org.happyenglish.settings;

import com.org.happyenglish.R;

public class AboutAuthor extends AboutFuction {

    @Override
    protected int layout() {
        return R.layout.about_author;
    }
}

/*
 * Holds the title and intro string resource ids and the image resource id for one intro guide
 * page.
 */
package com.weltenex.introguide;

public class HelpPage{

    final int title, intro, imageRes;

    public HelpPage(int title, int intro, int imageResId){
        this.title = title;
        this.intro = intro;
        this.imageRes = imageResId;
    }
}

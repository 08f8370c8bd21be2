/*
 * Adds a title, tips text and a disabled_show flag to a ListData of Good items.
 */
package com.galsatro.app.data;

import com.alibaba.fastjson.annotation.JSONField;

public class GoodList extends ListData<Good> {

    /**
     * The JSON key disabled_show is bound to disabledShow; as a primitive it reads false when
     * never set.
     */
    @JSONField(name = "disabled_show")
    private boolean disabledShow;
    private String tips;
    private String title;

    public String getTips() {
        return tips;
    }

    public String getTitle() {
        return title;
    }

    public boolean isDisabledShow() {
        return disabledShow;
    }

    public void setDisabledShow(boolean disabledShow) {
        this.disabledShow = disabledShow;
    }

    public void setTips(String tips) {
        this.tips = tips;
    }

    public void setTitle(String title) {
        this.title = title;
    }

}

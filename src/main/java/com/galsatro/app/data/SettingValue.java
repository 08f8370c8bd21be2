/*
 * Holds a setting's integer value plus a maintenance title and content. The fields keep snake_case
 * names while the getters and setters use camelCase names over the same fields.
 */
package com.galsatro.app.data;

public class SettingValue {

    private String maintenance_content;
    private String maintenance_title;
    private int value;

    public String getMaintenanceContent() {
        return maintenance_content;
    }

    public String getMaintenanceTitle() {
        return maintenance_title;
    }

    public int getValue() {
        return value;
    }

    public void setMaintenanceContent(String maintenance_content) {
        this.maintenance_content = maintenance_content;
    }

    public void setMaintenanceTitle(String maintenance_title) {
        this.maintenance_title = maintenance_title;
    }

    public void setValue(int value) {
        this.value = value;
    }
}

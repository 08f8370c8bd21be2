/*
 * Builds parameterless requests for three server settings, each parsed into its own class: the
 * mobile hotspot switch, normal registration, and the account entry switches.
 */
package com.galsatro.app.api;

import com.galsatro.app.data.AccountEntrySettings;
import com.galsatro.app.data.NormalRegisterValue;
import com.galsatro.app.data.SettingValue;

import unnamed.SignedParamsBuilder;

public class SettingApi extends ApiServer {
    public ApiHandler getMobileHotspotSwitch() {
        SignedParamsBuilder params = new SignedParamsBuilder();
        return new ApiHandler("setting/mobile_hotspot_switch", params, SettingValue.class);
    }

    public ApiHandler getNormalRegisterSwitch() {
        SignedParamsBuilder params = new SignedParamsBuilder();
        return new ApiHandler("setting/allow_normal_register", params, NormalRegisterValue.class);
    }

    public ApiHandler getAccountEntrySettings() {
        return new ApiHandler("setting/account_entry_switches", new SignedParamsBuilder(), AccountEntrySettings.class);
    }
}

/* Stand-in for the host server framework: only the members the RMM code calls. */
package com.me.ems.framework.securitysettings.api.v1.model;

import java.util.LinkedHashMap;
import java.util.Map;

/** The security settings score: total and secure points, and the basic settings behind them. */
public class SecuritySettingsModel
{
    private int basicSettingTotalScore = 0;
    private int basicSettingSecureScore = 0;
    private final Map<String, Object> basicSettings = new LinkedHashMap<>();

    public void incrementBasicSettingTotalScore(int score)
    {
        basicSettingTotalScore += score;
    }

    public void incrementBasicSettingSecureScore(int score)
    {
        basicSettingSecureScore += score;
    }

    public void setBasicSettings(String name, Object value)
    {
        basicSettings.put(name, value);
    }

    public int getBasicSettingTotalScore()
    {
        return basicSettingTotalScore;
    }

    public int getBasicSettingSecureScore()
    {
        return basicSettingSecureScore;
    }

    public Map<String, Object> getBasicSettings()
    {
        return basicSettings;
    }
}

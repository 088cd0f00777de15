package com.norletor.uncommonsettings;

import com.norletor.stjson.Hardware;
import com.norletor.uncommonsettings.UncommonSetting.Choice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The HDMI settings, and the HDMI inputs that the hardware description lists at video.inputs.
 */
public final class HDMI {

    public static final UncommonSetting STRICT_DDC_SDA_TIMING = new UncommonSetting(
            "hdmi.strict_ddc_sda", false, new Choice("auto"),
            new Choice("auto"), new Choice("strict"), new Choice("relaxed"));

    public static final UncommonSetting NO_OLD_HDCP22 = new UncommonSetting(
            "hdmi.no_old_hdcp22", false, Choice.OFF, Choice.OFF, Choice.ON);

    /**
     * The ports of video.inputs.$ports whose $impl is HDMI (ignoring case), in that order.
     */
    public static final List<Input> INPUTS;

    static {
        List<Input> inputs = new ArrayList<>();
        for (Hardware.JsonValue port : Hardware.arrayValue("video.inputs.$ports")) {
            Hardware.JsonObject obj = Hardware.objectValue("video.inputs." + port.asNonNullString());
            if ("HDMI".equalsIgnoreCase(obj.select("$impl").asString())) {
                inputs.add(new Input(port.asNonNullString(), obj.select("display").asNonNullString()));
            }
        }
        INPUTS = Collections.unmodifiableList(inputs);
    }

    private HDMI() {
    }

    public static final class Input {
        public static final UncommonSetting HDMI_VERSION = new UncommonSetting(
                "hdmi.version", true, new Choice("auto"),
                new Choice("auto"), new Choice("1.4"), new Choice("2.0"));

        /**
         * The port's key in video.inputs, which names its settings.
         */
        final String key;
        private final String name;

        Input(String key, String name) {
            this.key = key;
            this.name = name;
        }

        /**
         * The port's display name.
         */
        public String name() {
            return name;
        }
    }
}

/*
 * Gson model of one feature flag, read from the JSON keys name and enabled. Lombok generates the
 * getters, equals/hashCode and toString. A missing enabled key leaves the flag false.
 */
package features.config;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import com.google.gson.annotations.SerializedName;

/**
 * One feature of the feature configuration: its name and whether it is enabled.
 */
@Getter
@EqualsAndHashCode
@ToString
public class Feature {

    @SerializedName("name")
    private String name;

    @SerializedName("enabled")
    private boolean enabled;

}

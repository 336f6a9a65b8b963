package features.config;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import serialization.JsonKey;

/**
 * One feature of the feature configuration: its name and whether it is enabled.
 */
@Getter
@EqualsAndHashCode
@ToString
public class Feature {

    @JsonKey("name")
    private String name;

    @JsonKey("enabled")
    private boolean enabled;

}

package features.config;

import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import serialization.JsonKey;

/**
 * Getters, equals, hashCode and toString are all generated from the single features field.
 */
@Getter
@EqualsAndHashCode
@ToString
public class FeatureConfigResponse {

    @JsonKey("features")
    private List<Feature> features;

}

package features.config;

import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import com.google.gson.annotations.SerializedName;

/**
 * Getters, equals, hashCode and toString are all generated from the single features field.
 */
@Getter
@EqualsAndHashCode
@ToString
public class FeatureConfigResponse {

    @SerializedName("features")
    private List<Feature> features;

}

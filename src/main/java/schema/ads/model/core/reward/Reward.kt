package schema.ads.model.core.reward

import java.io.Serializable

/**
 * A reward earned by watching an ad for [delaySeconds], with the texts of the dialog that asks the
 * user whether to give it up by closing early.
 */
data class Reward(
    val title: String,
    val message: String,
    val negativeText: String,
    val positiveText: String,
    val delaySeconds: Double
) : Serializable

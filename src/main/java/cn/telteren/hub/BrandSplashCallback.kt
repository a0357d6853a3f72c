/*
 * A no-op () -> Unit singleton for places that need a callback with no action.
 */
package cn.telteren.hub

/** 品牌开屏使用的空回调，不做任何事。 */
object BrandSplashCallback : () -> Unit {
    override fun invoke() {}
}

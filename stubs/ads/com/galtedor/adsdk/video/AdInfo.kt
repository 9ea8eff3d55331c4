// Stand-in for the ad SDK's AdInfo (com.galtedor.adsdk.video): a type only, as the first-commit
// BaseVideoAdView returns it from getInfo(); nothing reads it.
package com.galtedor.adsdk.video

class AdInfo

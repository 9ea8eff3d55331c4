// Stand-in for the ad SDK's VideoPlayer (com.galtedor.adsdk.video): a type only, as the first-commit
// BaseVideoAdView names it in its abstract members; nothing calls into it.
package com.galtedor.adsdk.video

interface VideoPlayer

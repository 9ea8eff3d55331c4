// Stand-in for the Pangle short-drama SDK's extra result data (com.bytedance.sdk.djx.model.DJXOthers):
// a type only; the app never reads it and the stand-in passes null.
package com.bytedance.sdk.djx.model

class DJXOthers

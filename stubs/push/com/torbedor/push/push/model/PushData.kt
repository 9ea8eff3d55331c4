// Stand-in for the push module's message data (com.torbedor.push.push.model.PushData): the app
// only carries it in an Intent extra and checks its type, so it holds nothing.
package com.torbedor.push.push.model

import java.io.Serializable

class PushData : Serializable

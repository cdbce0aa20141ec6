// Stand-in: ExoPlayer's extension-cast is served at no version. AudioService names CastPlayer only
// in an `is` check, so this type lets that check compile; nothing creates one.
package com.google.android.exoplayer2.ext.cast

import com.google.android.exoplayer2.Player

abstract class CastPlayer : Player

// Stand-in for the player SDK's view, which is media3's PlayerView.
package com.diceplatform.doris.ui

import android.content.Context
import androidx.media3.ui.PlayerView

class ExoDorisPlayerView(context: Context) : PlayerView(context)

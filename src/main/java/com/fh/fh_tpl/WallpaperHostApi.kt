/*
 * Lets Dart call native wallpaper functions. setUp binds one BasicMessageChannel per method, named
 * by the shared prefix plus the method name, and every channel uses WallpaperHostApiCodec. Each
 * handler takes its positional arguments from the message list and calls the matching interface
 * method with a callback. The callback turns the Result into either wrapError or wrapResult and
 * sends that as the reply. Passing a null api removes the handlers from all seven channels.
 */
package com.fh.fh_tpl

import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MessageCodec

/** APIs called from Flutter and implemented by native Android. */
interface WallpaperHostApi {
  /**
   * Each method reports through its callback rather than a return value, so an implementation can
   * answer after the call returns.
   */
  fun checkWallpaperCapabilities(callback: (Result<WallpaperCapability>) -> Unit)

  fun applyStaticWallpaper(assetPath: String, target: String, callback: (Result<WallpaperApplyResult>) -> Unit)

  fun openLiveWallpaperPreview(callback: (Result<WallpaperApplyResult>) -> Unit)

  fun openLiveWallpaperPreviewForContent(contentId: String, callback: (Result<WallpaperApplyResult>) -> Unit)

  /**
   * Argument order here matches message indices 0, 1 and 2 in the handler below.
   */
  fun persistTextOverlay(contentId: String, overlayJson: String, workId: String, callback: (Result<WallpaperApplyResult>) -> Unit)

  fun clearTextOverlay(contentId: String, callback: (Result<WallpaperApplyResult>) -> Unit)

  fun getCurrentLiveWallpaperStatus(callback: (Result<WallpaperApplyResult>) -> Unit)

  companion object {
    /** The codec used by WallpaperHostApi. */
    val codec: MessageCodec<Any?> by lazy {
      WallpaperHostApiCodec
    }

    /** Sets up a [WallpaperHostApi] to handle messages from a [binaryMessenger]. */
    @Suppress("UNCHECKED_CAST")
    fun setUp(binaryMessenger: BinaryMessenger, api: WallpaperHostApi?) {
      run {
        // The channel name must equal the one the Dart side sends on, or the call finds no
        // handler.
        val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.wallpaper_plugin.WallpaperHostApi.checkWallpaperCapabilities", codec)
        if (api != null) {
          // This method takes no arguments, so the message is ignored.
          channel.setMessageHandler { _, reply ->
            api.checkWallpaperCapabilities { result: Result<WallpaperCapability> ->
              val error = result.exceptionOrNull()
              // A failed Result is turned into the error reply by wrapError.
              if (error != null) {
                reply.reply(error.wrapError())
              } else {
                // On success getOrNull yields the value, which wrapResult packs for Dart.
                val data = result.getOrNull()
                reply.reply(wrapResult(data))
              }
            }
          }
        } else {
          // With no api, the handler is removed and Dart calls on this channel get no native
          // answer.
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.wallpaper_plugin.WallpaperHostApi.applyStaticWallpaper", codec)
        if (api != null) {
          channel.setMessageHandler { message, reply ->
            val args = message as List<Any?>
            val assetPathArg = args[0] as String
            val targetArg = args[1] as String
            // The reply is sent only from the callback, so the Dart future completes only when the
            // implementation calls back.
            api.applyStaticWallpaper(assetPathArg, targetArg) { result: Result<WallpaperApplyResult> ->
              val error = result.exceptionOrNull()
              if (error != null) {
                reply.reply(error.wrapError())
              } else {
                val data = result.getOrNull()
                reply.reply(wrapResult(data))
              }
            }
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.wallpaper_plugin.WallpaperHostApi.openLiveWallpaperPreview", codec)
        if (api != null) {
          channel.setMessageHandler { _, reply ->
            api.openLiveWallpaperPreview { result: Result<WallpaperApplyResult> ->
              val error = result.exceptionOrNull()
              if (error != null) {
                reply.reply(error.wrapError())
              } else {
                val data = result.getOrNull()
                reply.reply(wrapResult(data))
              }
            }
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.wallpaper_plugin.WallpaperHostApi.openLiveWallpaperPreviewForContent", codec)
        if (api != null) {
          channel.setMessageHandler { message, reply ->
            val args = message as List<Any?>
            // The content id is the only argument, at index 0.
            val contentIdArg = args[0] as String
            api.openLiveWallpaperPreviewForContent(contentIdArg) { result: Result<WallpaperApplyResult> ->
              val error = result.exceptionOrNull()
              if (error != null) {
                reply.reply(error.wrapError())
              } else {
                val data = result.getOrNull()
                reply.reply(wrapResult(data))
              }
            }
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.wallpaper_plugin.WallpaperHostApi.persistTextOverlay", codec)
        if (api != null) {
          channel.setMessageHandler { message, reply ->
            val args = message as List<Any?>
            // The three strings are read in the same order the interface declares them.
            val contentIdArg = args[0] as String
            val overlayJsonArg = args[1] as String
            val workIdArg = args[2] as String
            api.persistTextOverlay(contentIdArg, overlayJsonArg, workIdArg) { result: Result<WallpaperApplyResult> ->
              val error = result.exceptionOrNull()
              if (error != null) {
                reply.reply(error.wrapError())
              } else {
                val data = result.getOrNull()
                reply.reply(wrapResult(data))
              }
            }
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.wallpaper_plugin.WallpaperHostApi.clearTextOverlay", codec)
        if (api != null) {
          channel.setMessageHandler { message, reply ->
            val args = message as List<Any?>
            // Only the content id is read; clearing takes no overlay data.
            val contentIdArg = args[0] as String
            api.clearTextOverlay(contentIdArg) { result: Result<WallpaperApplyResult> ->
              val error = result.exceptionOrNull()
              if (error != null) {
                reply.reply(error.wrapError())
              } else {
                val data = result.getOrNull()
                reply.reply(wrapResult(data))
              }
            }
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        // A status query with no arguments, handled like checkWallpaperCapabilities but returning
        // WallpaperApplyResult.
        val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.wallpaper_plugin.WallpaperHostApi.getCurrentLiveWallpaperStatus", codec)
        if (api != null) {
          channel.setMessageHandler { _, reply ->
            api.getCurrentLiveWallpaperStatus { result: Result<WallpaperApplyResult> ->
              val error = result.exceptionOrNull()
              if (error != null) {
                reply.reply(error.wrapError())
              } else {
                val data = result.getOrNull()
                reply.reply(wrapResult(data))
              }
            }
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
    }
  }
}

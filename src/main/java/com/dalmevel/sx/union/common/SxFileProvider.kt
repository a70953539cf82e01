/*
 * Declares a FileProvider subclass with no overrides of its own.
 */
package com.dalmevel.sx.union.common

import androidx.core.content.FileProvider

class SxFileProvider : FileProvider() {
}

/*
 * Renders PlantUML source text into PNG bytes or an SVG string in memory, and saves SVG to a file.
 * Each call builds its own reader and buffer, so calls share no state.
 */
package io.torravex.reporting.utils

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream

import net.sourceforge.plantuml.FileFormat
import net.sourceforge.plantuml.FileFormatOption
import net.sourceforge.plantuml.SourceStringReader

class PlantUmlUtils {
    companion object {
        fun generatePng(sourceString: String): ByteArray {
            val reader = SourceStringReader(sourceString)
            val outputStream = ByteArrayOutputStream()
            reader.outputImage(outputStream, FileFormatOption(FileFormat.PNG))
            return outputStream.toByteArray()
        }

        fun generateSvg(sourceString: String): String {
            val reader = SourceStringReader(sourceString)
            val outputStream = ByteArrayOutputStream()
            reader.outputImage(outputStream, FileFormatOption(FileFormat.SVG))
            return outputStream.toString("UTF-8")
        }

        fun writeAsSvgFile(sourceString: String, filePath: String) {
            val file = File(filePath)
            // parentFile is null for a bare file name, so directory creation is then skipped.
            file.parentFile?.mkdirs()
            val diagramSvg = generateSvg(sourceString)
            FileOutputStream(filePath).use {
                // Kotlin's toByteArray() encodes as UTF-8, matching the decoding in generateSvg.
                it.write(diagramSvg.toByteArray())
            }
        }
    }
}

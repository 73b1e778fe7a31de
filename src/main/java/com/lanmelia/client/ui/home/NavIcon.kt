/*
 * Draws one navigation icon per NavIconKind on a square Canvas, with every shape written in
 * 24-unit coordinates and multiplied by one scale factor at draw time. The local helpers line and
 * rrect apply that factor and the shared stroke width, while paths, arcs and circles scale their
 * coordinates inline. The when block picks one drawing per kind, and only color and size vary
 * between calls.
 */
package com.lanmelia.client.ui.home

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Tiny stroke-icon set drawn on a 24x24 viewbox scaled to the requested size. */
@Composable
fun NavIcon(kind: NavIconKind, color: Color, size: Dp = 22.dp) {
    Canvas(Modifier.size(size)) {
        // Taking the smaller side keeps the whole 24-unit box inside a non-square canvas; for
        // example, a 66 px canvas gives s = 2.75.
        val s = this.size.minDimension / 24f
        // The width scales with s, so strokes stay 1.8 units thick at any size; at s = 2.75 that
        // is 4.95 px.
        val strokeW = 1.8f * s
        // Shared by rounded rectangles, arcs, circles and outlined paths so their ends and corners
        // match the round-capped lines.
        val stroke = Stroke(width = strokeW, cap = StrokeCap.Round, join = StrokeJoin.Round)
        fun line(x1: Float, y1: Float, x2: Float, y2: Float) =
            drawLine(color, Offset(x1 * s, y1 * s), Offset(x2 * s, y2 * s), strokeW, cap = StrokeCap.Round)
        // The arguments x and y are the top-left corner and w and h the size, all in viewbox
        // units; the corner radius r is scaled the same way.
        fun rrect(x: Float, y: Float, w: Float, h: Float, r: Float) =
            drawRoundRect(
                color = color,
                topLeft = Offset(x * s, y * s),
                size = Size(w * s, h * s),
                cornerRadius = CornerRadius(r * s),
                style = stroke
            )
        when (kind) {
            NavIconKind.LIVE -> {
                rrect(3f, 4f, 18f, 13f, 2.5f)
                line(8f, 20.5f, 16f, 20.5f)
                line(12f, 17f, 12f, 20.5f)
            }
            NavIconKind.VOD -> {
                rrect(3f, 4f, 18f, 16f, 2.5f)
                // These two verticals split the frame into side strips 4.5 units wide, and the
                // short lines below divide each strip into three cells.
                line(7.5f, 4f, 7.5f, 20f)
                line(16.5f, 4f, 16.5f, 20f)
                line(3f, 9f, 7.5f, 9f); line(3f, 15f, 7.5f, 15f)
                line(16.5f, 9f, 21f, 9f); line(16.5f, 15f, 21f, 15f)
            }
            NavIconKind.SERIES -> {
                rrect(2.5f, 7f, 19f, 13f, 2.5f)
                line(8f, 4f, 12f, 7f); line(16f, 4f, 12f, 7f)
                val path = Path().apply {
                    moveTo(11f * s, 11.5f * s)
                    lineTo(15f * s, 13.5f * s)
                    lineTo(11f * s, 15.5f * s)
                    close()
                }
                // With no style argument this triangle is filled, unlike the stroked frame around
                // it.
                drawPath(path, color)
            }
            NavIconKind.EPG -> {
                rrect(3f, 4f, 18f, 16f, 2.5f)
                line(3f, 9f, 21f, 9f)
                line(9f, 9f, 9f, 20f)
            }
            NavIconKind.CATCHUP -> {
                // Angles run clockwise from the positive x axis, so a sweep from 300 to 600 (240)
                // degrees leaves a 60-degree gap centred straight up; the arc ends near (8, 5),
                // beside the filled triangle.
                drawArc(color, startAngle = 300f, sweepAngle = 300f, useCenter = false,
                    topLeft = Offset(4f * s, 4f * s), size = Size(16f * s, 16f * s), style = stroke)
                line(12f, 8f, 12f, 12f); line(12f, 12f, 15f, 13.5f)
                val path = Path().apply {
                    moveTo(5f * s, 5f * s); lineTo(9f * s, 5.5f * s); lineTo(6f * s, 8.5f * s); close()
                }
                drawPath(path, color)
            }
            NavIconKind.REMINDERS -> {
                // Centring at y 13.5 puts the circle's top at 6.5, leaving room for the two
                // slanted strokes drawn above it.
                drawCircle(color, radius = 7f * s, center = Offset(12f * s, 13.5f * s), style = stroke)
                line(12f, 9.5f, 12f, 13.5f); line(12f, 13.5f, 15f, 15f)
                line(4.5f, 6f, 8f, 3.5f); line(19.5f, 6f, 16f, 3.5f)
            }
            NavIconKind.FAVORITES -> {
                // Five-pointed star outline
                val path = Path().apply {
                    // The ten points alternate between outer tips and inner corners, starting at
                    // the top tip; close() joins the last corner back to it.
                    moveTo(12f * s, 3.5f * s)
                    lineTo(14.6f * s, 9f * s)
                    lineTo(20.5f * s, 9.7f * s)
                    lineTo(16.1f * s, 13.8f * s)
                    lineTo(17.3f * s, 19.7f * s)
                    lineTo(12f * s, 16.8f * s)
                    lineTo(6.7f * s, 19.7f * s)
                    lineTo(7.9f * s, 13.8f * s)
                    lineTo(3.5f * s, 9.7f * s)
                    lineTo(9.4f * s, 9f * s)
                    close()
                }
                drawPath(path, color, style = stroke)
            }
            NavIconKind.RADIO -> {
                rrect(3f, 8f, 18f, 12f, 2.5f)
                line(7f, 8f, 17f, 3.5f)
                drawCircle(color, 2.6f * s, Offset(8f * s, 14f * s), style = stroke)
                line(13f, 12f, 18f, 12f); line(13f, 16f, 18f, 16f)
            }
            NavIconKind.ACCOUNT -> {
                drawCircle(color, radius = 3.6f * s, center = Offset(12f * s, 8.2f * s), style = stroke)
                // The sweep from 200 to 340 degrees is symmetric about straight up, drawing a
                // curve beneath the head circle.
                drawArc(color, startAngle = 200f, sweepAngle = 140f, useCenter = false,
                    topLeft = Offset(4.5f * s, 13f * s), size = Size(15f * s, 12f * s), style = stroke)
            }
            NavIconKind.VPN -> {
                val path = Path().apply {
                    moveTo(12f * s, 3f * s)
                    lineTo(19f * s, 6f * s)
                    lineTo(19f * s, 12f * s)
                    // The two cubics meet at the point (12, 21), closing the straight top and
                    // sides into a pointed bottom.
                    cubicTo(19f * s, 16.5f * s, 16f * s, 19.5f * s, 12f * s, 21f * s)
                    cubicTo(8f * s, 19.5f * s, 5f * s, 16.5f * s, 5f * s, 12f * s)
                    lineTo(5f * s, 6f * s)
                    close()
                }
                drawPath(path, color, style = stroke)
                line(9.2f, 11.8f, 11.2f, 13.8f)
                line(11.2f, 13.8f, 15.0f, 9.8f)
            }
            NavIconKind.SETTINGS -> {
                drawCircle(color, radius = 3f * s, center = Offset(12f * s, 12f * s), style = stroke)
                // One tick every 45 degrees runs radially from 6.2 to 8.6 units out; for i = 2
                // that is (12, 18.2) to (12, 20.6).
                for (i in 0 until 8) {
                    val angle = Math.toRadians((i * 45).toDouble())
                    val ax = 12f + kotlin.math.cos(angle).toFloat() * 6.2f
                    val ay = 12f + kotlin.math.sin(angle).toFloat() * 6.2f
                    val bx = 12f + kotlin.math.cos(angle).toFloat() * 8.6f
                    val by = 12f + kotlin.math.sin(angle).toFloat() * 8.6f
                    line(ax, ay, bx, by)
                }
            }
            NavIconKind.SEARCH -> {
                drawCircle(color, radius = 6f * s, center = Offset(10.5f * s, 10.5f * s), style = stroke)
                // The handle starts about 6.36 units from the centre (10.5, 10.5), just outside
                // the radius-6 ring.
                line(15f, 15f, 20f, 20f)
            }
            NavIconKind.MESSAGE -> {
                rrect(3f, 5f, 18f, 14f, 2.5f)
                // The two lines meet at (12, 13) to form a V inside the rectangle.
                line(3.8f, 6.6f, 12f, 13f)
                line(12f, 13f, 20.2f, 6.6f)
            }
        }
    }
}

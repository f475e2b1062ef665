/*
 * Small GL ES 2.0 helpers shared by the live preview and the photo filter: building a program from
 * two shader sources, and the vertex data of one textured quad drawn as a triangle strip.
 */
package com.example.colorfulcam.gl

import android.opengl.GLES20
import android.util.Log
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

object GlToolkit {

    /** 编译并链接着色器程序；失败时记录日志并返回 0。 */
    fun buildProgram(vertexSource: String, fragmentSource: String): Int {
        val vs = compile(GLES20.GL_VERTEX_SHADER, vertexSource)
        val fs = compile(GLES20.GL_FRAGMENT_SHADER, fragmentSource)
        if (vs == 0 || fs == 0) return 0
        val program = GLES20.glCreateProgram()
        GLES20.glAttachShader(program, vs)
        GLES20.glAttachShader(program, fs)
        GLES20.glLinkProgram(program)
        // The shaders are no longer needed once linked into the program.
        GLES20.glDeleteShader(vs)
        GLES20.glDeleteShader(fs)
        val status = IntArray(1)
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0)
        if (status[0] == 0) {
            Log.e("GlToolkit", "link failed: ${GLES20.glGetProgramInfoLog(program)}")
            GLES20.glDeleteProgram(program)
            return 0
        }
        return program
    }

    private fun compile(type: Int, source: String): Int {
        val shader = GLES20.glCreateShader(type)
        GLES20.glShaderSource(shader, source)
        GLES20.glCompileShader(shader)
        val status = IntArray(1)
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0)
        if (status[0] == 0) {
            Log.e("GlToolkit", "compile failed: ${GLES20.glGetShaderInfoLog(shader)}")
            GLES20.glDeleteShader(shader)
            return 0
        }
        return shader
    }

    /**
     * 以原点为中心、半宽 kx、半高 ky 的四边形（裁剪空间），顶点顺序为三角带：
     * 左下、右下、左上、右上。kx = ky = 1 铺满整个视口。
     */
    fun quadPositions(kx: Float, ky: Float): FloatBuffer =
        floatBuffer(-kx, -ky, kx, -ky, -kx, ky, kx, ky)

    /** 与 [quadPositions] 顶点一一对应的纹理坐标（0..1，左下为原点）。 */
    fun quadTexCoords(): FloatBuffer = floatBuffer(0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f)

    private fun floatBuffer(vararg values: Float): FloatBuffer =
        ByteBuffer.allocateDirect(values.size * 4).order(ByteOrder.nativeOrder()).asFloatBuffer().apply {
            put(values)
            position(0)
        }
}

/*
 * Builds GLSL ES source for a colour-grading pass: a pass-through vertex shader and two fragment
 * shaders that splice in the same grade() text, so an edit to GRADE_FN changes both. Each fragment
 * shader samples its texture and grades it with the uniforms of matching names. It then mixes
 * source and result by uStrength and writes alpha 1.0. The OES variant maps UV through uTransform
 * only for sampling and passes the raw vTexCoord to grade(). The 2D variant samples and grades at
 * a vertically flipped UV, which decides where vignette and grain fall. Uniforms left unset read
 * 0, so with uContrast 0 every pixel becomes (c-0.5)*0+0.5 = 0.5 grey.
 */
package com.example.colorfulcam.gl

/**
 * 滤镜 GLSL：外部纹理 (OES) 与 2D 纹理两套片段着色器。
 *
 * 处理流程（每片段）：
 *  1) 取纹理 UV（OES 乘采样矩阵，2D 纵向翻转），采样 RGB
 *  2) 亮度 → 对比度 → 高光 / 阴影分区偏移 → 可选软件 HDR 影调
 *  3) 色温 / 色调 + 饱和度 → 留银冲洗
 *  4) 褪色 + 暗角
 *  5) 程序化胶片颗粒
 *  6) 柔光 / 光晕（高光 screen 混合）
 *  7) 用 strength 与原图混合
 */

// 共用滤镜计算片段（GLSL 函数，参数由调用处提供）。
private val GRADE_FN = """
vec3 grade(vec3 c,
           float uContrast, float uBrightness, float uPresetSat,
           float uTemp, float uTint, float uFade, float uVignette,
           float uSaturation, float uGrain, float uGlow, float uTime,
           float uHighlights, float uShadows, float uBleach,
           float uHdr, vec2 uv){
    c += uBrightness;
    c = (c - 0.5) * uContrast + 0.5;
    // 高光 / 阴影曲线（基于亮度遮罩的分区偏移，对齐 Photon Color Recipe 的 Highlights/Shadows 维度）
    float lum = dot(c, vec3(0.2126, 0.7152, 0.0722));
    float sMask = 1.0 - smoothstep(0.0, 0.5, lum);
    float hMask = smoothstep(0.5, 1.0, lum);
    c += uShadows * sMask * 0.22;
    c += uHighlights * hMask * 0.22;
    // 软件影调 HDR（单帧 tone-mapping 风格化，非多帧合成）：
    // 暗部提亮保细节 + 高光滚降防死白 + 中灰 S 曲线增强局部对比
    if (uHdr > 0.001) {
        float hl = dot(c, vec3(0.2126, 0.7152, 0.0722));
        float shadowLift = (1.0 - smoothstep(0.0, 0.55, hl)) * 0.18 * uHdr;
        float highRoll = smoothstep(0.55, 1.0, hl) * 0.22 * uHdr;
        c += shadowLift * (1.0 - c);          // 暗部向白抬，越暗抬越多
        c -= highRoll * c * c;                 // 亮部向下压，越亮压越多（软肩）
        c = (c - 0.5) * (1.0 + 0.14 * uHdr) + 0.5; // 轻微局部对比
    }
    c.r += uTemp * 0.10;
    c.b -= uTemp * 0.10;
    c.g += uTint * 0.06;
    float l = dot(c, vec3(0.2126, 0.7152, 0.0722));
    c = mix(vec3(l), c, clamp(uPresetSat * uSaturation, 0.0, 2.0));
    // 留银冲洗 (Bleach Bypass)：降饱和 + 提对比（对齐 Photon 同名艺术效果）
    float bl = dot(c, vec3(0.2126, 0.7152, 0.0722));
    c = mix(c, vec3(bl), uBleach * 0.45);
    c = (c - 0.5) * (1.0 + uBleach * 0.35) + 0.5;
    // 褪色：抬黑位 + 轻微偏暖灰
    c = c * (1.0 - 0.25 * uFade) + 0.25 * uFade * vec3(0.92, 0.90, 0.86);
    // 暗角
    float d = distance(uv, vec2(0.5));
    float v = smoothstep(0.85, 0.25, d);
    c *= mix(1.0, v, uVignette);
    // 程序化胶片颗粒
    float n = fract(sin(dot(uv * (1.0 + uTime), vec2(12.9898, 78.233))) * 43758.5453) - 0.5;
    c += n * uGrain * 0.10;
    // 柔光 / 光晕：高光 screen 混合
    vec3 hi = smoothstep(0.45, 1.0, c);
    c = c + hi * uGlow * 0.35;
    c = mix(c, min(c + 0.04, vec3(1.0)), uGlow * 0.18);
    return clamp(c, 0.0, 1.0);
}
"""

/**
 * Passes aTexCoord through unchanged as vTexCoord, the varying that both fragment shaders declare.
 * It uses aPosition directly as clip-space x,y with z 0 and w 1, with no projection or model
 * matrix. A full-screen draw therefore needs positions spanning -1 to 1 and texcoords spanning 0
 * to 1. Any crop or rotation has to be baked into those attributes or, on the OES path, into
 * uTransform. Attribute locations must be looked up by the names aPosition and aTexCoord. With no
 * #version line this compiles as GLSL ES 1.00, the dialect that the attribute and varying keywords
 * belong to.
 */
val VERTEX_SHADER: String = """
attribute vec2 aPosition;
attribute vec2 aTexCoord;
varying vec2 vTexCoord;
void main(){
    vTexCoord = aTexCoord;
    gl_Position = vec4(aPosition, 0.0, 1.0);
}
"""

// SurfaceTexture 外部纹理，UV 经采样矩阵变换
val FRAGMENT_OES: String = """#extension GL_OES_EGL_image_external : require
precision mediump float;
uniform samplerExternalOES uTexture;
uniform mat4 uTransform;
uniform float uStrength;
uniform float uSaturation;
uniform float uGrain;
uniform float uGlow;
uniform float uTime;
uniform float uContrast;
uniform float uBrightness;
uniform float uPresetSat;
uniform float uTemp;
uniform float uTint;
uniform float uFade;
uniform float uVignette;
uniform float uHighlights;
uniform float uShadows;
uniform float uBleach;
uniform float uHdr;
varying vec2 vTexCoord;
""" + GRADE_FN + """
void main(){
    vec2 uv = (uTransform * vec4(vTexCoord, 0.0, 1.0)).xy;
    vec3 src = texture2D(uTexture, uv).rgb;
    vec3 graded = grade(src, uContrast, uBrightness, uPresetSat, uTemp, uTint, uFade, uVignette, uSaturation, uGrain, uGlow, uTime, uHighlights, uShadows, uBleach, uHdr, vTexCoord);
    gl_FragColor = vec4(mix(src, graded, uStrength), 1.0);
}
"""

// 2D 纹理，UV 纵向翻转
val FRAGMENT_2D: String = """
precision mediump float;
uniform sampler2D uTexture;
uniform float uStrength;
uniform float uSaturation;
uniform float uGrain;
uniform float uGlow;
uniform float uTime;
uniform float uContrast;
uniform float uBrightness;
uniform float uPresetSat;
uniform float uTemp;
uniform float uTint;
uniform float uFade;
uniform float uVignette;
uniform float uHighlights;
uniform float uShadows;
uniform float uBleach;
uniform float uHdr;
varying vec2 vTexCoord;
""" + GRADE_FN + """
void main(){
    vec2 uv = vec2(vTexCoord.x, 1.0 - vTexCoord.y);
    vec3 src = texture2D(uTexture, uv).rgb;
    vec3 graded = grade(src, uContrast, uBrightness, uPresetSat, uTemp, uTint, uFade, uVignette, uSaturation, uGrain, uGlow, uTime, uHighlights, uShadows, uBleach, uHdr, uv);
    gl_FragColor = vec4(mix(src, graded, uStrength), 1.0);
}
"""

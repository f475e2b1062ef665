/*
 * Holds the fixed, in-memory list of built-in presets and resolves a preset id to one of them.
 * Each entry is built by position: an id string, a Chinese display name, an upper-case label, a
 * hexadecimal literal, then a run of floats. That run ranges from three floats for "original" to
 * ten for "fuji-cc" and "polaroid600", so the Preset constructor must accept the shorter forms.
 * Lookup through get scans the list in order and never fails. An unknown, empty or misspelled id
 * falls back to the entry at index 0, "original", which is also the default presetId in
 * FilterParams.
 */
package com.example.colorfulcam.gl

/** 全部内置预设。 */
object FilterPresets {

    /**
     * List order matters because get returns the first entry whose id matches. A later duplicate
     * id would never be found, and moving "original" away from index 0 would change what unknown
     * ids resolve to. The ids are all distinct and lower case, while the labels are upper case and
     * can differ from the id; "warm", for example, uses "C200". The hexadecimal literals exceed
     * the Int range, so Kotlin types them as Long. The six entries from "mono" to "xp2" pass 0f as
     * their third float, while every other entry passes a nonzero value there.
     */
    val presets = listOf(
        Preset("original", "原图", "ORIGINAL", 0xFF9E9E9E, 1f, 0f, 1f),
        // —— 彩色胶片 ——
        Preset("leica", "徕卡色", "LEICA", 0xFFC9BBA6, 1.06f, 0.01f, 1.02f, 0.12f, 0f, 0.04f, 0.1f, 0.05f, 0.05f),
        Preset("hasselblad", "哈苏色", "HASSELBLAD", 0xFFD2C4B0, 1f, 0.02f, 0.98f, 0.06f, 0f, 0.06f, 0.08f, 0f, 0.08f),
        Preset("ricoh-pos", "理光·正片", "RICOH-POS", 0xFFCFC6B6, 1.05f, 0.01f, 1.08f, 0.08f, 0f, 0.06f, 0.08f, 0.06f),
        Preset("ricoh-neg", "理光·负片", "RICOH-NEG", 0xFFD8BE9A, 0.96f, 0.03f, 0.96f, 0.25f, 0f, 0.22f, 0.1f, 0f, 0.1f),
        Preset("ricoh-green", "理光·绿", "RICOH-GRN", 0xFF7FBF6A, 1.08f, 0.01f, 1.15f, 0f, -0.18f, 0.06f, 0.1f),
        Preset("pentax-katen", "宾得·橙叶", "PENTAX-KATEN", 0xFFC98A4A, 1.05f, 0.02f, 1.1f, 0.35f, -0.05f, 0.1f, 0.12f, 0f, 0.08f),
        Preset("pentax-haru", "宾得·樱", "PENTAX-HARU", 0xFFE2C2CC, 0.98f, 0.03f, 1.02f, 0.1f, 0.22f, 0.16f, 0.1f),
        Preset("warm", "暖阳", "C200", 0xFFFFB27A, 1.05f, 0.03f, 1.05f, 0.5f, 0f, 0.1f, 0.15f),
        Preset("cool", "清冷", "PRO400H", 0xFF8FB8E8, 1.05f, 0f, 0.95f, -0.6f, 0f, 0.1f),
        Preset("faded", "褪色", "GOLD200", 0xFFD9CFC0, 0.85f, 0.05f, 0.85f, 0.1f, 0f, 0.45f, 0.25f),
        Preset("vivid", "高饱和", "VELVIA", 0xFFFF5C8A, 1.18f, 0f, 1.4f, 0.05f, 0f, 0f, 0f, 0.1f),
        Preset("retro", "复古", "SUPERIA", 0xFFC9A24B, 0.95f, 0.04f, 0.9f, 0.3f, -0.15f, 0.35f, 0.4f),
        Preset("japan", "日系", "NATURA", 0xFFBFE3DC, 0.92f, 0.06f, 0.9f, -0.1f, 0.1f, 0.25f, 0.1f),
        Preset("candy", "糖果", "LOMOPURP", 0xFFFF9ED2, 1.05f, 0.05f, 1.3f, 0.2f, 0f, 0f, 0f, 0.08f),
        Preset("fuji-nc", "柔和人像", "FUJI-NC", 0xFFE2C2A0, 0.92f, 0.02f, 0.98f, 0.22f, -0.05f, 0.12f, 0.08f, 0f, 0.12f),
        Preset("fuji-cc", "经典铬", "FUJI-CC", 0xFFB9B2A4, 1f, 0f, 0.82f, 0.05f, -0.1f, 0.3f, 0.1f, 0f, 0f, 0.22f),
        Preset("astia100f", "柔焦", "ASTIA100F", 0xFFE6C9D2, 0.92f, 0.03f, 0.92f, -0.05f, 0.05f, 0.18f, 0.06f, 0f, 0.06f),
        Preset("provia100f", "中性", "PROVIA100F", 0xFFD8C0A0, 1.05f, 0.01f, 1f, 0.08f, 0f, 0.06f, 0.08f, 0.04f),
        Preset("portra400", "人像", "PORTRA400", 0xFFE6C49A, 0.95f, 0.02f, 0.95f, 0.25f, -0.05f, 0.12f, 0.1f, 0f, 0.1f),
        Preset("ektar100", "鲜艳", "EKTAR100", 0xFF3E9BD6, 1.1f, 0f, 1.25f, -0.05f, 0f, 0.05f, 0.08f, 0.05f),
        Preset("kodachrome64", "传奇", "KODACHROME64", 0xFFB5402E, 1.08f, 0f, 1.15f, 0.3f, 0f, 0.05f, 0.12f, 0.06f),
        Preset("ultramax400", "暖调消费", "ULTRAMAX400", 0xFFD9A86A, 1f, 0.03f, 1.1f, 0.3f, 0f, 0.14f, 0.1f),
        Preset("colorplus200", "平价暖调", "COLORPLUS200", 0xFFD8B07A, 0.95f, 0.04f, 1.05f, 0.35f, 0f, 0.2f, 0.12f),
        Preset("proimage100", "平价人像", "PROIMAGE100", 0xFFE0C29A, 0.93f, 0.02f, 0.96f, 0.2f, 0f, 0.12f, 0.08f, 0f, 0.08f),
        Preset("ektachrome", "中性反转", "EKTACHROME", 0xFFCFE0C8, 1.06f, 0f, 1.05f, -0.05f, 0.04f, 0.06f, 0.08f, 0.06f),
        Preset("cinema", "电影", "CINE800T", 0xFF5B6E8C, 1.2f, -0.02f, 1.05f, -0.15f, 0f, 0.2f, 0.35f, 0.05f),
        Preset("cines50d", "日光电影", "CINE50D", 0xFF6FA8A0, 1.12f, 0f, 1.1f, 0.1f, 0f, 0.1f, 0.15f),
        // —— 黑白 ——
        Preset("mono", "黑白", "HP5", 0xFF303030, 1.15f, 0f, 0f, 0f, 0f, 0.1f, 0.2f, 0f, 0.06f),
        Preset("trix400", "经典黑白", "TRIX400", 0xFF4A4A4A, 1.1f, 0f, 0f, 0f, 0f, 0.08f, 0.15f, 0f, 0.05f),
        Preset("delta3200", "高速黑白", "DELTA3200", 0xFF2A2A2A, 1.22f, -0.03f, 0f, 0f, 0f, 0.05f, 0.3f, 0f, 0.04f),
        Preset("acros100", "细腻黑白", "ACROS100", 0xFF1F1F1F, 1.18f, 0.02f, 0f, 0f, 0f, 0.04f, 0.1f, 0f, 0.08f),
        Preset("tmax", "洁净黑白", "TMAX", 0xFF262626, 1.16f, 0.01f, 0f, 0f, 0f, 0.04f, 0.08f, 0f, 0.06f),
        Preset("xp2", "显影黑白", "XP2", 0xFF3C3C40, 1.1f, 0f, 0f, -0.05f, 0f, 0.1f, 0.12f, 0f, 0.05f),
        Preset("polaroid600", "拍立得", "POLAROID600", 0xFFE8D2A8, 0.88f, 0.04f, 1.05f, 0.45f, -0.1f, 0.4f, 0.42f, 0f, 0f, 0.3f),
        Preset("lomo400", "Lomo", "LOMO400", 0xFF6ABF4F, 1.12f, 0.02f, 1.3f, 0.2f, 0.05f, 0.12f, 0.2f),
        Preset("agfavista200", "怀旧", "AGFAVISTA200", 0xFFD9B98A, 0.95f, 0.04f, 1f, 0.3f, 0f, 0.22f, 0.18f),
    )

    /** 按 id 查找预设，找不到时返回第一个（原图）。 */
    fun get(id: String): Preset = presets.firstOrNull { it.id == id } ?: presets[0]
}

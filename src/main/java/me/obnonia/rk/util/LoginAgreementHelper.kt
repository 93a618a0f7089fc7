/*
 * Turns a protocol-list payload into ProtocolItem objects and renders them as one clickable
 * agreement line. parseItemList accepts several JSON shapes and returns an empty list on any
 * failure. buildFromItems labels each item with displayLabel and attaches a span that passes
 * openUrlFor's absolute URL to the caller. buildDefaultFallback covers the empty case with two
 * fixed links.
 */
package me.obnonia.rk.util

import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import me.obnonia.rk.bean.ProtocolItem

/**
 * 解析协议列表 `model`（数组、对象或被再包一层的 JSON 字符串），
 * 并生成「同意并接受《…》」的可点击文案。
 */
object LoginAgreementHelper {
    /** 未解析出协议时的默认文案。 */
    private const val DEFAULT_AGREEMENT = "同意并接受《用户服务协议》和《隐私协议》"

    private val gson = Gson()
    private val listType = object : TypeToken<List<ProtocolItem>>() {}.type

    /** 前端站域名。协议路径为相对时与此拼接。 */
    private val frontendHost = "https://h5.frontend.example/"

    /**
     * Joins with exactly one slash whatever either side carries: path " /p/a.html " becomes the
     * host plus "/p/a.html", and a blank path returns the bare host.
     */
    private fun withFrontendHost(path: String): String {
        val host = frontendHost.trim().trimEnd('/')
        val relativePath = path.trim().removePrefix("/")
        if (relativePath.isEmpty()) return host
        return "$host/$relativePath"
    }

    /**
     * 若已是 http(s) 则原样返回，否则与 [frontendHost] 拼接得到可打开的完整 URL。
     */
    fun toAbsoluteUrl(maybeRelative: String?): String {
        if (maybeRelative == null) return ""
        val trimmed = maybeRelative.trim()
        if (trimmed.isEmpty()) return ""
        if (trimmed.startsWith("http://", ignoreCase = true) || trimmed.startsWith("https://", ignoreCase = true)) {
            return trimmed
        }
        return withFrontendHost(trimmed)
    }

    /**
     * 本条条目的打开地址：优先 [ProtocolItem.url]；无 url 时回退到 [ProtocolItem.name]。
     */
    fun openUrlFor(item: ProtocolItem): String {
        return when {
            // A blank url falls through to name, which is then treated as a relative path; when
            // both are blank the result is "".
            !item.url.isNullOrBlank() -> toAbsoluteUrl(item.url)
            !item.name.isNullOrBlank() -> toAbsoluteUrl(item.name)
            else -> ""
        }
    }

    /**
     * 用于拼进「同意并接受《…》」的标题。name 为空时用 URL 文件名兜底，仍取不到则为「协议」。
     */
    fun displayLabel(item: ProtocolItem): String {
        item.name?.trim()?.takeIf { it.isNotEmpty() }?.let { return it }
        // Example: url "/docs/terms.html?v=2" gives "terms.html", because the query is cut after
        // taking the last path segment.
        val fileName = item.url?.trim()?.removePrefix("/")?.substringAfterLast('/')?.substringBefore('?')?.trim()
        if (!fileName.isNullOrEmpty()) return fileName
        return "协议"
    }

    fun parseItemList(model: String): List<ProtocolItem> {
        // The literal text "null" counts as empty, and any parse or cast exception is swallowed,
        // so callers only see a list.
        if (model.isBlank() || model == "null") return emptyList()
        return runCatching { parseItemListFromJson(model.trim()) }.getOrElse { emptyList() }
    }

    private fun parseItemListFromJson(model: String): List<ProtocolItem> {
        // A JSON string literal is decoded first, so an escaped array payload becomes plain array
        // text before parsing; the length check excludes a lone quote character.
        val inner = if (model.startsWith("\"") && model.endsWith("\"") && model.length >= 2) {
            val unwrapped = gson.fromJson(model, String::class.java)
            unwrapped ?: model
        } else {
            model
        }
        @Suppress("DEPRECATION")
        val root: JsonElement = JsonParser().parse(inner) ?: return emptyList()
        return when {
            root.isJsonArray -> gson.fromJson(root, listType) ?: emptyList()
            root.isJsonObject -> parseItemListFromObject(root.asJsonObject)
            else -> emptyList()
        }
    }

    private fun parseItemListFromObject(o: JsonObject): List<ProtocolItem> {
        // Keys are tried in this order and the first whose value is an array wins; a key holding a
        // non-array value is skipped rather than ending the search.
        val keys = listOf("list", "data", "protocols", "agreementList", "records", "rows", "items")
        for (k in keys) {
            if (!o.has(k)) continue
            val v = o.get(k) ?: continue
            if (v.isJsonArray) {
                return gson.fromJson(v, listType) ?: emptyList()
            }
        }
        // Checked only after no listed key held an array: content may be an array, an object
        // searched again with the same keys, or a string re-parsed as JSON, so wrappers can nest.
        if (o.has("content")) {
            val v = o.get("content") ?: return emptyList()
            if (v.isJsonArray) {
                return gson.fromJson(v, listType) ?: emptyList()
            }
            if (v.isJsonObject) {
                return parseItemListFromObject(v.asJsonObject)
            }
            if (v.isJsonPrimitive && v.asJsonPrimitive.isString) {
                return parseItemListFromJson(v.asString)
            }
        }
        return emptyList()
    }

    /**
     * 若未能解析出协议：仍为「用户服务协议 / 隐私协议」两条链接。
     */
    fun buildDefaultFallback(
        onService: () -> Unit,
        onPrivacy: () -> Unit
    ): CharSequence {
        val text = SpannableString(DEFAULT_AGREEMENT)
        // Offsets index DEFAULT_AGREEMENT: 6–12 covers 用户服务协议 and 15–19 covers 隐私协议, excluding the
        // brackets, so editing the text means recomputing them.
        text.setSpan(AgreementClickableSpan(onService), 6, 12, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        text.setSpan(AgreementClickableSpan(onPrivacy), 15, 19, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        return text
    }

    /**
     * 拼出一行「同意并接受《A》和《B》…」，仅对能在文案中找到的《》设置点击。
     * 若 `items` 为空，由外部改用 [buildDefaultFallback]。
     */
    fun buildFromItems(
        items: List<ProtocolItem>,
        onOpenUrl: (String) -> Unit
    ): CharSequence {
        val labels = items.map { displayLabel(it) }
        val joined = when (labels.size) {
            1 -> "《${labels[0]}》"
            2 -> "《${labels[0]}》和《${labels[1]}》"
            else -> {
                val bracketed = labels.map { "《$it》" }
                bracketed.dropLast(1).joinToString("、") + "和" + bracketed.last()
            }
        }
        val prefix = "同意并接受"
        val line = prefix + joined
        val spannable = SpannableString(line)
        // The search moves past each match, so items sharing label X take the first and then the
        // second 《X》 in order.
        var searchFrom = prefix.length
        for (item in items) {
            val needle = "《${displayLabel(item)}》"
            val i = line.indexOf(needle, searchFrom)
            if (i < 0) continue
            val end = i + needle.length
            val url = openUrlFor(item)
            // A blank URL still gets link styling, but its click does nothing.
            spannable.setSpan(AgreementClickableSpan { if (url.isNotBlank()) onOpenUrl(url) }, i, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            searchFrom = end
        }
        return spannable
    }

    /**
     * 第 [index] 条的打开地址；取不到或为空时返回 [defaultUrl]。
     */
    fun firstUrlOr(items: List<ProtocolItem>, index: Int, defaultUrl: String): String {
        return items.getOrNull(index)?.let { openUrlFor(it).takeIf(String::isNotBlank) } ?: defaultUrl
    }

    /**
     * Clicks reach onClick only when the hosting TextView uses a movement method such as
     * LinkMovementMethod.
     */
    private class AgreementClickableSpan(
        private val onClick: () -> Unit
    ) : ClickableSpan(), View.OnClickListener {
        override fun onClick(v: View) {
            onClick.invoke()
        }

        override fun updateDrawState(ds: TextPaint) {
            ds.isUnderlineText = true
            ds.color = ds.linkColor
        }
    }
}

/*
 * Runs the TV home screen. It builds a header, a search row and a status line in code, then fills
 * a results area with either watch history and recent searches or a grid of search-result cards.
 * Search states stream in from TvSearch and are stored in groups, and renderResults redraws only
 * when the set of group keys changes. A card either opens a TvPanel overlay listing episodes or
 * passes a PlaybackState to the store and starts TvPlayerActivity. Only one panel is held at a
 * time, and searchJob and detailJob are cancelled whenever the screen they feed goes away.
 */
package cn.belnevex.suibo.tv

import android.content.ClipData
import android.content.ClipboardManager
import android.content.ComponentCallbacks2
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.speech.RecognizerIntent
import android.text.InputType
import android.text.TextUtils
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.GridLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.lifecycle.lifecycleScope

import cn.belnevex.suibo.vod.CatalogRepository
import cn.belnevex.suibo.vod.CmsSubscriptions
import cn.belnevex.suibo.vod.HistoryEntry
import cn.belnevex.suibo.vod.MediaSource
import cn.belnevex.suibo.vod.MediaStore
import cn.belnevex.suibo.vod.PlaybackState
import cn.belnevex.suibo.vod.ProgrammeIdentity
import cn.belnevex.suibo.vod.VideoItem

import java.net.URI
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class TvMainActivity : ComponentActivity() {
    /**
     * These four are assigned at the start of onCreate, and every other method relies on that
     * having happened.
     */
    lateinit var store: MediaStore
    lateinit var repository: CatalogRepository
    private lateinit var preferences: TvPreferences
    lateinit var subscriptions: CmsSubscriptions
    /**
     * Panels are attached to root, and focus is restored by searching root for a string tag, so
     * only tagged views can get focus back.
     */
    internal lateinit var root: FrameLayout
    private lateinit var content: LinearLayout
    /**
     * These views are assigned while onCreate builds the layout; runSearch reads searchInput and
     * toggles the other three.
     */
    internal lateinit var status: TextView
    internal lateinit var retrySearch: TextView
    internal lateinit var searchButton: TextView
    internal lateinit var searchInput: EditText
    private lateinit var results: LinearLayout
    /**
     * At most one search coroutine is kept here. It is cancelled by a new search, by Back, by
     * onStop and by a card click, so streamed updates cannot redraw the grid while a panel is
     * open.
     */
    private var searchJob: Job? = null
    /**
     * Loads details for the panel opened by openDetails, and is cancelled by Back, onStop,
     * runSearch and the next openDetails.
     */
    private var detailJob: Job? = null
    /**
     * Holds the overlay that is currently open. The close callback given in newPanel resets it to
     * null, and Back and dispatchKeyEvent use that to tell whether a panel is showing.
     */
    internal var panel: TvPanel? = null
    private val posters = TvPosters()
    /**
     * Reloaded on IO in every onStart and emptied when the user clears history.
     */
    private var history: List<HistoryEntry> = emptyList()
    /**
     * Each inner list is one programme group. Its first item stands for the whole group on a card
     * and in the redraw fingerprint.
     */
    var groups: List<List<VideoItem>> = emptyList()
    /**
     * Fingerprint of the last drawn results; emptying it forces the next renderResults to redraw.
     * For groups whose first keys are a and b it holds "a, b", the default joinToString separator.
     */
    private var rendered = ""
    /**
     * The last submitted search text. Blank means the home screen is showing, and onStart and Back
     * rely on this.
     */
    private var query = ""
    /**
     * Tag of the focused view, saved in onStop and launchPlayer and given focus again in onStart.
     */
    private var savedFocus: String? = null
    /**
     * Per-source failures from the latest search state, read only by sourceDiagnostics.
     */
    var sourceFailures: List<TvSearchFailure> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps the soft keyboard hidden when the activity starts and stops it resizing or panning
        // the layout.
        window.setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN or
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING
        )
        store = MediaStore(this)
        repository = TvSourceRuntime.repository(this)
        preferences = TvPreferences(this)
        subscriptions = CmsSubscriptions(this)
        // immersive is applied again in onStart and each time the window regains focus.
        immersive()
        root = FrameLayout(this).apply { background = TvBackdropDrawable() }
        // clipToPadding is off so scrolled content can draw into the content padding instead of
        // being cut at it.
        val scroller = ScrollView(this).apply { isFillViewport = true; clipToPadding = false }
        content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            // The 44dp on each side adds up to the 88dp that cards() subtracts from the screen
            // width.
            setPadding(dp(44), dp(20), dp(44), dp(20))
        }
        scroller.addView(content)
        root.addView(scroller)
        content.addView(
            LinearLayout(this).apply {
                gravity = Gravity.CENTER_VERTICAL
                addView(
                    LinearLayout(this@TvMainActivity).apply {
                        gravity = Gravity.CENTER_VERTICAL
                        addView(
                            ImageView(this@TvMainActivity).apply { setImageResource(R.drawable.tv_icon) },
                            LinearLayout.LayoutParams(dp(36), dp(36))
                        )
                        addView(
                            label("随播", 27f).apply { setTypeface(null, Typeface.BOLD) },
                            LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { leftMargin = dp(12) }
                        )
                        addView(
                            label("TV", 12f, true),
                            LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { leftMargin = dp(12) }
                        )
                    },
                    LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f)
                )
                // The "settings" tag lets restoreFocus find this button again after the activity
                // comes back.
                addView(action("设置") { settings() }.apply { tag = "settings" })
            }
        )
        content.addView(
            LinearLayout(this).apply {
                gravity = Gravity.CENTER_VERTICAL
                addView(
                    EditText(this@TvMainActivity).apply {
                        searchInput = this
                        hint = "搜索影片或节目"
                        textSize = 21f
                        setTextColor(Color.WHITE)
                        setHintTextColor(TvStyle.muted)
                        highlightColor = Color.argb(90, 225, 179, 84)
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            textCursorDrawable = GradientDrawable().apply {
                                setColor(TvStyle.gold)
                                setSize(dp(2), dp(28))
                            }
                        }
                        setSingleLine(true)
                        imeOptions = EditorInfo.IME_ACTION_SEARCH
                        maxEms = 30
                        setPadding(dp(16), dp(8), dp(16), dp(8))
                        background = TvStyle.focus(this@TvMainActivity)
                        // From a key event, only the key-up of Enter counts, so one remote press
                        // starts one search; the IME search action starts one directly.
                        setOnEditorActionListener { _, actionId, event ->
                            val enter = (event?.keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_UP)
                            if (actionId == EditorInfo.IME_ACTION_SEARCH || enter) {
                                runSearch()
                                true
                            } else {
                                false
                            }
                        }
                    },
                    LinearLayout.LayoutParams(0, dp(56), 1f)
                )
                // Kept in a field because runSearch moves focus here once a search starts.
                searchButton = action("搜索") { runSearch() }.apply { tag = "search" }
                addView(
                    searchButton,
                    LinearLayout.LayoutParams(dp(100), dp(56)).apply { leftMargin = dp(12) }
                )
                val voiceIntent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                    .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                // Voice search is only offered when a recogniser is installed.
                if (voiceIntent.resolveActivity(packageManager) != null) {
                    // Request code 71 is the one onActivityResult checks. If the recogniser fails
                    // to launch, a message appears in status instead of an exception being thrown.
                    addView(
                        action("语音") { runCatching { startActivityForResult(voiceIntent, 71) }.onFailure { status.text = "当前设备无法使用语音输入" } },
                        LinearLayout.LayoutParams(WRAP_CONTENT, dp(56)).apply { leftMargin = dp(12) }
                    )
                }
            },
            LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(16) }
        )
        status = label("", 15f, true)
        content.addView(
            LinearLayout(this).apply {
                gravity = Gravity.CENTER_VERTICAL
                addView(status, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
                // Stays hidden until a search fails, or stops before it is done.
                retrySearch = action("重试") { runSearch() }.apply { visibility = View.GONE; tag = "retry-search" }
                addView(retrySearch)
            },
            LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(8) }
        )
        // The only container that renderHome and renderResults clear and refill; the header and
        // search row are never rebuilt.
        results = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        content.addView(results)
        setContentView(root)
        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                // Back closes an open panel first, then clears the search, then leaves.
                override fun handleOnBackPressed() {
                    when {
                        panel != null -> {
                            detailJob?.cancel()
                            panel?.close()
                        }
                        // Emptying rendered makes a later renderResults with the same groups
                        // redraw instead of keeping the home screen.
                        query.isNotBlank() -> {
                            searchJob?.cancel()
                            query = ""
                            groups = emptyList()
                            searchInput.setText("")
                            rendered = ""
                            renderHome()
                            searchInput.requestFocus()
                        }
                        else -> finish()
                    }
                }
            }
        )
        // The screen opens with focus on the search field so typing or voice input can begin at
        // once.
        searchInput.requestFocus()
    }

    /**
     * Each start reloads history and redraws whichever screen query selects. Clearing rendered
     * forces renderResults to rebuild the cards even when groups has not changed, after
     * posters.clear() ran in onStop. The focus tag is restored last, once the views exist.
     */
    override fun onStart() {
        super.onStart()
        immersive()
        // The subscription check runs on IO by itself and is not awaited before the screen is
        // drawn.
        lifecycleScope.launch(Dispatchers.IO) { subscriptions.refreshIfDue() }
        lifecycleScope.launch {
            history = withContext(Dispatchers.IO) { loadHistory() }
            rendered = ""
            if (query.isBlank()) renderHome() else renderResults()
            restoreFocus()
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Posting delays immersive until the focus change has been handled.
        if (hasFocus) window.decorView.post { immersive() }
    }

    override fun onStop() {
        // The tag is read before the panel closes, while focus is still on the view the user left.
        savedFocus = currentFocus?.tag as? String
        searchJob?.cancel()
        detailJob?.cancel()
        panel?.close()
        posters.clear()
        super.onStop()
    }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        // Posters are cleared only at RUNNING_LOW and the higher trim levels; milder levels keep
        // them.
        if (level >= ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW) posters.clear()
    }

    private fun restoreFocus() {
        // Nothing happens if no tag was saved or no view carries it any more, for example a card
        // whose programme left the results.
        savedFocus?.let { tag -> root.findViewWithTag<View>(tag)?.requestFocus() }
    }

    private fun hideKeyboard() {
        (getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager)
            .hideSoftInputFromWindow(searchInput.windowToken, 0)
    }

    /**
     * The input is trimmed and cut to 60 characters, so "  abc  " becomes "abc". Blank input only
     * returns focus to the field. Repeating the query of a search that is still running just hides
     * the keyboard, so pressing Enter and then Search does not restart the search.
     */
    internal fun runSearch() {
        val text = searchInput.text.toString().trim().take(60)
        if (text.isBlank()) {
            searchInput.requestFocus()
            return
        }
        if (searchJob?.isActive == true && text == query) {
            hideKeyboard()
            return
        }
        hideKeyboard()
        // Old work is torn down first: search, details, panel, poster loads, then the grid. Stale
        // results then cannot land on the new query.
        searchJob?.cancel()
        detailJob?.cancel()
        panel?.close()
        preferences.recordSearch(text)
        query = text
        groups = emptyList()
        rendered = ""
        posters.cancel()
        results.removeAllViews()
        status.visibility = View.VISIBLE
        status.text = "搜索中…"
        retrySearch.visibility = View.GONE
        // Moves focus off the text field to the Search button while results stream in.
        searchButton.requestFocus()
        searchJob = lifecycleScope.launch {
            try {
                // Sources come from the store and are ordered by repository.prioritizedSources.
                // Every emitted state replaces groups and failures, and renderResults skips the
                // redraw when the group keys are unchanged.
                TvSearch(repository, TvSourceRuntime.client.health).updates(text, repository.prioritizedSources(store.sources())).collect(TvSearchCollector(this@TvMainActivity))
            } catch (exception: CancellationException) {
                // Stopped by a card click or onStop, not replaced by a newer search or Back: offer 重试.
                if (searchJob === coroutineContext[Job] && query == text) {
                    status.text = "搜索已中断，可重试"
                    retrySearch.visibility = View.VISIBLE
                }
                throw exception
            } catch (exception: Exception) {
                status.text = "搜索暂不可用，请重试"
                retrySearch.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Draws up to five history cards, or a prompt when there is no history, followed by a
     * scrollable row of recent searches taken from preferences.
     */
    private fun renderHome() {
        posters.cancel()
        results.removeAllViews()
        status.text = ""
        status.visibility = View.GONE
        retrySearch.visibility = View.GONE
        if (history.isNotEmpty()) {
            results.addView(
                LinearLayout(this).apply {
                    gravity = Gravity.CENTER_VERTICAL
                    addView(label("继续观看", 21f), LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
                    addView(action("全部查看") { allHistory() }.apply { tag = "all-history" })
                }
            )
            // Each history entry is wrapped as a one-item group, so cards() treats it like a
            // search result; recent=true makes a click resume playback.
            cards(history.take(5).map { listOf(it.state.detail.item) }, true)
        } else {
            results.addView(
                label("想看什么，搜一下", 22f, true),
                LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(28) }
            )
        }
        val searches = preferences.searches()
        if (searches.isNotEmpty()) {
            results.addView(
                label("最近搜索", 18f, true),
                LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(24); bottomMargin = dp(12) }
            )
            val row = LinearLayout(this)
            val scroller = HorizontalScrollView(this).apply { addView(row) }
            searches.forEach { item ->
                row.addView(
                    action(item) { searchInput.setText(item); runSearch() },
                    LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { rightMargin = dp(10) }
                )
            }
            results.addView(scroller)
        }
    }

    fun renderResults() {
        // Only the first key of each group counts. For groups [[a1, a2], [b1]] the fingerprint is
        // "a1, b1", so adding a3 to the first group causes no redraw.
        val fingerprint = groups.joinToString { it.first().key }
        if (fingerprint == rendered) return
        // Cards carry "programme:key" tags, so focus stays on the same programme after a redraw if
        // that card still exists.
        val preserved = currentFocus?.tag as? String
        rendered = fingerprint
        posters.cancel()
        results.removeAllViews()
        cards(groups, false)
        preserved?.let { tag -> root.findViewWithTag<View>(tag)?.requestFocus() }
    }

    private fun cards(items: List<List<VideoItem>>, recent: Boolean) {
        // Works in dp: the screen width minus the 88dp of content padding. At 1920px and density 2
        // this gives 960 - 88 = 872.
        val available = resources.displayMetrics.widthPixels / resources.displayMetrics.density - 88
        // As many columns of at least 156dp as fit, at most 5.
        val columns = ((available + 16) / (156 + 16)).toInt().coerceIn(1, 5)
        // With 872dp there are 5 columns, and (872 - 64) / 5 = 161.6 truncates to 161. At 1280px
        // and density 2 there are 3 columns, and (552 - 32) / 3 = 173.
        val width = (((available - 16 * (columns - 1)) / columns).toInt()).coerceIn(156, 300)
        val grid = GridLayout(this).apply { columnCount = columns }
        items.forEachIndexed { index, group ->
            val item = group.first()
            val card = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(dp(8), dp(8), dp(8), dp(10))
                isFocusable = true
                isClickable = true
                background = TvStyle.focus(this@TvMainActivity)
                // This tag is what renderResults and restoreFocus use to find the card again.
                tag = "programme:${item.key}"
                contentDescription = item.title
                setOnClickListener {
                    searchJob?.cancel()
                    hideKeyboard()
                    // A history card resumes the matching entry with autoplay, and does nothing if
                    // no entry matches. A search card opens details instead.
                    if (recent) {
                        history.firstOrNull { ProgrammeIdentity.same(it.state.detail.item, item) }?.let { entry ->
                            launchPlayer(entry.state.copy(autoplay = true))
                        }
                    } else {
                        // Looks up the current group that contains this item's key, and falls back
                        // to the group captured when the card was built.
                        val selected = groups.firstOrNull { candidate -> candidate.any { it.key == item.key } } ?: group
                        openDetails(selected)
                    }
                }
            }
            // The first two characters of the title sit under the poster ImageView and show
            // through until a poster is drawn. The frame height is 0.86 of the card width, so
            // 161dp gives 138.
            card.addView(
                FrameLayout(this).apply {
                    background = TvStyle.shape(TvStyle.surface)
                    clipToOutline = true
                    addView(
                        label(item.title.take(2), 30f).apply {
                            gravity = Gravity.CENTER
                            setTextColor(TvStyle.gold)
                        },
                        FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)
                    )
                    val poster = ImageView(this@TvMainActivity).apply {
                        scaleType = ImageView.ScaleType.CENTER_CROP
                        contentDescription = null
                    }
                    addView(poster, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
                    posters.show(poster, item.cover)
                },
                LinearLayout.LayoutParams(MATCH_PARENT, dp((width * 0.86).toInt()))
            )
            card.addView(
                label(item.title, 17f).apply {
                    maxLines = 1
                    ellipsize = TextUtils.TruncateAt.END
                },
                LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(10) }
            )
            // Looked up for every card, but used only on history cards, where it changes the
            // subtitle.
            val progress = history.firstOrNull { ProgrammeIdentity.same(it.state.detail.item, item) }
            card.addView(
                label(
                    if (recent && progress != null) "续播 ${timeLabel(progress.state.positionMs)}" else listOf(item.year, item.remarks).filter(String::isNotBlank).joinToString(" · "),
                    13f,
                    true
                ).apply {
                    maxLines = 1
                    ellipsize = TextUtils.TruncateAt.END
                },
                LinearLayout.LayoutParams(MATCH_PARENT, dp(23)).apply { topMargin = dp(6) }
            )
            grid.addView(
                card,
                GridLayout.LayoutParams().apply {
                    this.width = dp(width)
                    height = WRAP_CONTENT
                    // The last column has no right margin, so a row fits the width: 5 × 161 + 4 ×
                    // 16 = 869 ≤ 872.
                    rightMargin = if (index % columns == columns - 1) 0 else dp(16)
                    bottomMargin = dp(16)
                }
            )
        }
        results.addView(grid, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(12) })
    }

    private fun openDetails(group: List<VideoItem>) {
        // The panel is shown straight away with a loading line, and the body is filled once the
        // details arrive.
        val activePanel = newPanel(group.first().title)
        activePanel.body.addView(label("加载剧集…", 16f, true))
        activePanel.show()
        detailJob?.cancel()
        detailJob = lifecycleScope.launch {
            val detail = coroutineScope {
                // Any failure of fetchDetail comes back as null, which the code below turns
                // into a retry button.
                runCatching { withContext(Dispatchers.IO) { fetchDetail(group) } }.getOrNull()
            }
            // A newer panel replaced this one while the details were loading.
            if (panel !== activePanel) return@launch
            activePanel.body.removeAllViews()
            if (detail == null) {
                // Retry calls openDetails again, which opens a fresh panel and starts a new
                // detailJob.
                activePanel.button("加载失败，重试") { openDetails(group) }
                activePanel.show()
                return@launch
            }
            // Picks the line with the most episodes: with 12, 40 and 38 episodes this is index 1.
            // With no lines the index is 0 and the episode list is empty.
            val line = detail.lines.indices.maxByOrNull { detail.lines[it].episodes.size } ?: 0
            activePanel.button("立即播放") {
                // Starts at episode 0 of the chosen line.
                launchPlayer(PlaybackState(detail, 0, line))
            }
            val episodes = detail.lines.getOrNull(line)?.episodes ?: emptyList()
            var episodePage = 0
            // Keeps the play button as the first child and shows 40 episodes per page.
            fun renderEpisodes() {
                // Removes every child after the first, so the play button stays and paging does
                // not stack episode buttons.
                while (activePanel.body.childCount > 1) activePanel.body.removeViewAt(1)
                // Page 2 of 95 episodes shows 80 to 94. The index passed to the player is counted
                // across the whole list, not within the page.
                episodes.drop(episodePage * 40).take(40).forEachIndexed { row, episode ->
                    val index = episodePage * 40 + row
                    activePanel.button(episode.name) {
                        launchPlayer(PlaybackState(detail, index, line))
                    }
                }
                if (episodePage > 0) activePanel.button("上一页") { episodePage--; renderEpisodes(); activePanel.show() }
                // The next-page button appears only while more episodes remain: on page 2 of 95, 3
                // × 40 = 120 ≥ 95, so it is hidden.
                if ((episodePage + 1) * 40 < episodes.size) activePanel.button("下一页") { episodePage++; renderEpisodes(); activePanel.show() }
            }
            renderEpisodes()
            activePanel.show()
        }
    }

    /**
     * The state reaches the player through store.saveSession, not through the intent, which
     * carries no extras. The focus tag is saved so the user returns to the card they came from.
     */
    internal fun launchPlayer(state: PlaybackState) {
        panel?.close()
        savedFocus = currentFocus?.tag as? String
        store.saveSession(state)
        startActivity(Intent(this, TvPlayerActivity::class.java))
    }

    /**
     * Lists every history entry as a resume button, and guards the clear action behind a second
     * panel.
     */
    private fun allHistory() {
        val activePanel = newPanel("观看历史")
        history.forEach { entry ->
            activePanel.button("${entry.state.detail.item.title} · ${timeLabel(entry.state.positionMs)}") {
                launchPlayer(entry.state.copy(autoplay = true))
            }
        }
        if (history.isNotEmpty()) activePanel.button("清空观看历史") {
            activePanel.close()
            val confirm = newPanel("清空观看历史？")
            confirm.button("确认清空") {
                // History is removed by item key, then the list in memory is emptied and the home
                // screen redrawn, so no cards from the old history remain.
                store.removeHistories(history.map { it.state.detail.item.key }.toSet())
                history = emptyList()
                confirm.close()
                renderHome()
                searchInput.requestFocus()
            }
            confirm.button("取消") { confirm.close() }
            confirm.show()
        }
        activePanel.show()
    }

    private fun settings() {
        val activePanel = newPanel("设置")
        // The toggle flips store.autoplayNext and rewrites its own label in place, so the panel
        // stays open.
        activePanel.button("自动连播：${if (store.autoplayNext) "开启" else "关闭"}").apply {
            setOnClickListener { store.autoplayNext = !store.autoplayNext; text = "自动连播：${if (store.autoplayNext) "开启" else "关闭"}" }
        }
        activePanel.button("片源") { sources() }
        activePanel.button("片源订阅（${subscriptions.count()} 个源）") { subscriptionsPanel() }
        activePanel.button("片源诊断") { sourceDiagnostics() }
        activePanel.button("清理图片缓存") { posters.clear(); Toast.makeText(this, "图片缓存已清理", Toast.LENGTH_SHORT).show() }
        // The home screen is redrawn only if it is showing; search results on screen are left as
        // they are.
        activePanel.button("清空搜索记录") { preferences.clearSearches(); activePanel.close(); if (query.isBlank()) renderHome(); searchInput.requestFocus() }
        activePanel.body.addView(
            label("随播 TV ${BuildConfig.VERSION_NAME}\n开源许可 · AGPL-3.0", 14f, true).apply { setPadding(0, dp(20), 0, 0) }
        )
        activePanel.show()
    }

    /**
     * Edits the subscription address. The refresh, remove and save buttons are found again by tag,
     * so setBusy and the remove action can switch them on and off.
     */
    private fun subscriptionsPanel() {
        val activePanel = newPanel("片源订阅")
        val current = subscriptions.address()
        val field = EditText(this).apply {
            tag = "subscription-url"
            hint = "https://example.com/subscribe.json"
            setText(current)
            textSize = 17f
            setTextColor(Color.WHITE)
            setHintTextColor(TvStyle.muted)
            setSingleLine(true)
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI
            imeOptions = EditorInfo.IME_ACTION_DONE
            setPadding(dp(16), dp(8), dp(16), dp(8))
            background = TvStyle.focus(this@TvMainActivity)
        }
        activePanel.body.addView(
            label("影视仓 / TVBox · 单仓或多仓，仅导入 HTTPS 苹果 CMS。保存后替换原订阅。", 14f, true).apply {
                setPadding(0, 0, 0, dp(10))
            }
        )
        activePanel.body.addView(field, LinearLayout.LayoutParams(MATCH_PARENT, dp(56)).apply { bottomMargin = dp(8) })
        val statusView = label(
            if (current.isBlank()) "尚未配置订阅" else "已配置：${subscriptions.count()} 个源",
            14f,
            true
        ).apply { tag = "subscription-status" }
        activePanel.body.addView(statusView, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = dp(8) })

        // While busy everything is disabled. When idle, refresh and remove are enabled only if an
        // address is stored.
        fun setBusy(value: Boolean) {
            field.isEnabled = !value
            activePanel.body.findViewWithTag<View>("subscription-save")?.isEnabled = !value
            activePanel.body.findViewWithTag<View>("subscription-refresh")?.isEnabled =
                !value && subscriptions.address().isNotBlank()
            activePanel.body.findViewWithTag<View>("subscription-remove")?.isEnabled =
                !value && subscriptions.address().isNotBlank()
        }

        // Accepts only an HTTPS URI that has a host. A value with no scheme, or one that fails to
        // parse, returns false.
        fun isWebAddress(value: String): Boolean =
            runCatching {
                val uri = URI(value)
                uri.scheme.equals("https", true) && !uri.host.isNullOrBlank()
            }.getOrDefault(false)

        // The address is checked before anything is disabled, so an invalid entry only shows a
        // message and returns focus to the field. The refresh itself is handed to
        // runSubscriptionRefresh.
        fun refresh(address: String) {
            val normalized = address.trim()
            if (!isWebAddress(normalized)) {
                statusView.text = "请输入有效的 HTTPS 订阅地址"
                field.requestFocus()
                return
            }
            setBusy(true)
            statusView.text = "正在刷新订阅…"
            lifecycleScope.launch {
                runSubscriptionRefresh(activePanel, this@TvMainActivity, statusView, field, normalized)
            }
        }

        activePanel.button("保存并刷新") { refresh(field.text.toString()) }.apply {
            tag = "subscription-save"
        }
        activePanel.button("刷新当前订阅") { refresh(subscriptions.address()) }.apply {
            tag = "subscription-refresh"
            isEnabled = current.isNotBlank()
        }
        activePanel.button("恢复随播默认订阅") {
            // Acts only while the field is enabled, which means no refresh started here is still
            // marked busy.
            if (field.isEnabled) {
                field.setText("https://app.example/suibo/cms.json")
                refresh("https://app.example/suibo/cms.json")
            }
        }
        activePanel.button("移除订阅") {
            // Removes the stored subscription straight away, with no confirmation, and disables
            // the buttons that need an address.
            subscriptions.remove()
            statusView.text = "订阅已移除"
            field.setText("")
            activePanel.body.findViewWithTag<View>("subscription-refresh")?.isEnabled = false
            activePanel.body.findViewWithTag<View>("subscription-remove")?.isEnabled = false
        }.apply {
            tag = "subscription-remove"
            isEnabled = current.isNotBlank()
        }
        activePanel.show()
    }

    /**
     * Shows one line per source, choosing in order: disabled, the last client diagnostic for the
     * same endpoint, the failure from the latest search, or "not yet requested". Media-connection
     * diagnostics follow.
     */
    internal fun sourceDiagnostics() {
        val activePanel = newPanel("片源诊断")
        val diagnostics = TvSourceRuntime.client.diagnostics()
        store.sources().forEach { source ->
            val endpoint = runCatching { TvSourceHealth.endpoint(source.url) }.getOrDefault("")
            // lastOrNull takes the most recent diagnostic recorded for the endpoint.
            val diagnostic = diagnostics.lastOrNull { it.endpoint == endpoint }
            val failure = sourceFailures.firstOrNull { it.source.url == source.url }
            val summary = when {
                !source.enabled -> "${source.name} · 已关闭"
                diagnostic != null -> diagnostic.label(source.name)
                failure != null -> "${source.name} · ${failure.reason}"
                else -> "${source.name} · 尚未请求"
            }
            activePanel.body.addView(
                label(summary, 14f, true).apply {
                    setPadding(0, dp(8), 0, dp(14))
                    tag = "source-diagnostic:${source.id}"
                }
            )
        }
        diagnostics.filter { it.stage == "媒体连接" }.forEach { diagnostic ->
            activePanel.body.addView(
                label(diagnostic.label("媒体"), 14f, true).apply { setPadding(0, dp(8), 0, dp(14)) }
            )
        }
        activePanel.button("复制诊断") {
            // The copied report lists only enabled sources and uses client diagnostics only;
            // search failure reasons shown in the panel are not included.
            val report = buildString {
                append("随播 TV ${BuildConfig.VERSION_NAME}\n")
                store.sources().filter(MediaSource::enabled).forEachIndexed { index, source ->
                    if (index > 0) append("\n\n")
                    val diagnostic = diagnostics.lastOrNull { it.endpoint == runCatching { TvSourceHealth.endpoint(source.url) }.getOrDefault("") }
                    append(diagnostic?.label(source.name) ?: "${source.name} · 尚未请求")
                }
                diagnostics.filter { it.stage == "媒体连接" }.forEach {
                    append("\n\n").append(it.label("媒体"))
                }
            }
            val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
            clipboard.setPrimaryClip(ClipData.newPlainText("随播片源诊断", report))
            Toast.makeText(this, "诊断已复制", Toast.LENGTH_SHORT).show()
        }
        // Closes the panel and reruns the text currently in the field, which does nothing if it is
        // blank.
        activePanel.button("重新搜索") { activePanel.close(); runSearch() }
        activePanel.show()
    }

    private fun sources() {
        val activePanel = newPanel("片源")
        store.sources().forEach { source ->
            activePanel.button("${source.name}：${if (source.enabled) "开启" else "关闭"}").apply {
                setOnClickListener {
                    // The sources are read again from the store on each click, so several toggles
                    // in one panel add up instead of overwriting each other.
                    val updated = store.sources().map { current ->
                        if (current.id == source.id) current.copy(enabled = !current.enabled) else current
                    }
                    store.setSources(updated)
                    text = "${source.name}：${if (updated.first { it.id == source.id }.enabled) "开启" else "关闭"}"
                }
            }
        }
        activePanel.show()
    }

    private fun newPanel(title: String): TvPanel {
        panel?.close()
        // The old panel is closed before the new one is stored, and the close callback sets panel
        // to null.
        return TvPanel(this, root, title) { panel = null }.also { panel = it }
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // On key-down, the open panel gets the first chance to move focus; if it takes the key,
        // the event is consumed and never reaches the default focus search.
        if (event.action == KeyEvent.ACTION_DOWN && panel?.moveFocus(event.keyCode) == true) return true
        return super.dispatchKeyEvent(event)
    }

    @Deprecated("System voice activity result")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only the first recognition result is used; it fills the field and starts a search like a
        // typed query.
        if (requestCode == 71 && resultCode == RESULT_OK) {
            val spoken = data?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)?.firstOrNull()
            if (spoken != null) {
                searchInput.setText(spoken)
                runSearch()
            }
        }
    }
}

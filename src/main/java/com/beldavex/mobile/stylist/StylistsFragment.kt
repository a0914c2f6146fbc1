/*
 * Shows a searchable list of stylists for the selected region, narrowed by talents picked on a
 * separate screen. loadData fetches one JSON object off the main thread, then on the UI thread
 * fills talents and employees and calls populateStylists. populateStylists is the only place that
 * rebuilds the list. It filters employees by selectedTalents and by the first-name prefix in
 * searchQuery, then installs a fresh StylistsAdapter, so each change to either filter ends by
 * calling it. The search menu item toggles searchVisible and animates the search bar's height open
 * or closed, and the menu icon and soft keyboard follow that state.
 */
package com.beldavex.mobile.stylist

import android.animation.Animator
import android.animation.ValueAnimator
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.LinearLayout
import com.beldavex.mobile.AppUtils
import com.beldavex.mobile.BaseFragment
import com.beldavex.mobile.Museo300TextView
import com.beldavex.mobile.Museo500TextView
import com.beldavex.mobile.MuseoEditText
import com.beldavex.mobile.R
import com.beldavex.mobile.api.Partner
import com.beldavex.mobile.api.Stylist
import com.beldavex.mobile.image.ThumbnailUrls
import com.squareup.picasso.Picasso
import de.hdodenhof.circleimageview.CircleImageView
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import org.json.JSONArray
import org.json.JSONObject

class StylistsFragment : BaseFragment() {
    /**
     * Null until loadData succeeds; while it is null, populateStylists shows nothing.
     */
    private var employees: ArrayList<Stylist>? = null
    /**
     * The full list of talents, sent to SelectTalentsActivity so it can offer every choice.
     */
    private var talents: ArrayList<Partner>? = null
    /**
     * Flipped on each tap of the search item. The open animation's end handler reads it to tell
     * whether the bar was closed in the meantime.
     */
    private var searchVisible = false
    /**
     * Kept so the search toggle can swap the icon of the item at index 0.
     */
    private var optionsMenu: Menu? = null

    /**
     * Replaced wholesale in onActivityResult. While it is empty, the label reads all_stylists.
     */
    private val selectedTalents = HashSet<Partner>()
    /**
     * Matched case-insensitively as a prefix of each stylist's first name; an empty query lets
     * every stylist through.
     */
    private var searchQuery = ""
    /**
     * Held so that closing the bar can cancel an opening that is still running.
     */
    private var openAnimator: ValueAnimator? = null

    override fun getScreenName(): String = "Stylists"
    
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val v = inflater.inflate(R.layout.fragment_stylists, container, false)
        // progressView belongs to BaseFragment; populateStylists hides this overlay once the data
        // arrives.
        progressView = v.findViewById(R.id.loading_overlay)
        return v
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val talentButton = view.findViewById<LinearLayout>(R.id.talent_layout)
        if (talentButton != null) {
            talentButton.setOnClickListener {
                // Both the full talent list and the current selection travel as JSON strings, and
                // the new selection comes back in onActivityResult.
                val intent = Intent(activity, SelectTalentsActivity::class.java)
                val t = JSONArray()
                // talents is only set by loadData, so tapping this before the load completes does
                // nothing.
                (talents ?: return@setOnClickListener).forEach {
                    t.put(it.getJson())
                }
                intent.putExtra("Talents", t.toString())

                val st = JSONArray()
                selectedTalents.forEach {
                    st.put(it.getJson())
                }
                intent.putExtra("SelectedTalents", st.toString())

                // This request code must match the check in onActivityResult, or the result is
                // ignored.
                startActivityForResult(intent, 146)
            }
        }

        val editText = view.findViewById<MuseoEditText>(R.id.search_text)
        editText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Runs on every edit, so each keystroke rebuilds the adapter.
                searchQuery = s.toString()
                populateStylists()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })

        val recyclerView = view.findViewById<RecyclerView>(R.id.recycler_view)
        if (recyclerView != null) {
            // Only the layout manager is set here; populateStylists attaches an adapter once data
            // exists.
            recyclerView.layoutManager = LinearLayoutManager(activity)
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Without this call, the menu callbacks below are never invoked for this fragment.
        setHasOptionsMenu(true)

        // Called here rather than in onCreateView because it reaches the view through view!!,
        // which must already exist.
        updateSelectedTalentsLabel()

        loadData()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.stylists_options, menu)

        optionsMenu = menu
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menu_search -> {
                // Resize search box
                searchVisible = !searchVisible
                // Opening path: show the bar, grow it from 0, then focus the field and raise the
                // keyboard.
                if (searchVisible) {
                    // Made visible before the animation starts from height 0, so the growth can be
                    // seen.
                    view!!.findViewById<LinearLayout>(R.id.search_layout).visibility = View.VISIBLE

                    // Each frame writes the animated pixel value into layoutParams.height and
                    // requests a layout, over 300 ms from 0 up to the dp72 size.
                    val va = ValueAnimator.ofInt(0, resources.getDimensionPixelSize(R.dimen.dp72))
                    openAnimator = va
                    va.duration = 300
                    va.addUpdateListener { valueAnimator ->
                        val `val` = valueAnimator.animatedValue as Int
                        view!!.findViewById<LinearLayout>(R.id.search_layout).layoutParams.height = `val`
                        view!!.findViewById<LinearLayout>(R.id.search_layout).requestLayout()
                    }
                    va.addListener(object : Animator.AnimatorListener {
                        override fun onAnimationStart(animation: Animator) {
                        }

                        override fun onAnimationRepeat(animation: Animator) {
                        }

                        override fun onAnimationCancel(animation: Animator) {
                        }

                        override fun onAnimationEnd(animation: Animator) {
                            // Cancelling an Android animator still fires onAnimationEnd. When the
                            // close path cancels an unfinished opening, searchVisible is already
                            // false here, so the field is not focused and the keyboard stays down.
                            if (!searchVisible) return
                            // Show keyboard
                            view!!.findViewById<MuseoEditText>(R.id.search_text).requestFocus()
                            val imm = activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                            imm.showSoftInput(view!!.findViewById(R.id.search_text), InputMethodManager.SHOW_IMPLICIT)
                        }
                    })
                    va.start()

                    // The icon shows the cancel image while the bar is open.
                    optionsMenu?.getItem(0)?.setIcon(R.drawable.ab_search_cancel)
                } else {
                    optionsMenu?.getItem(0)?.setIcon(R.drawable.ab_search)

                    // The close starts from the bar's current measured height. For example, an
                    // opening stopped at 40 px collapses from 40 to 0, not from the full height.
                    openAnimator?.cancel()
                    val va = ValueAnimator.ofInt(view!!.findViewById<LinearLayout>(R.id.search_layout).height, 0)
                    va.duration = 300
                    va.addUpdateListener { valueAnimator ->
                        val `val` = valueAnimator.animatedValue as Int
                        view!!.findViewById<LinearLayout>(R.id.search_layout).layoutParams.height = `val`
                        view!!.findViewById<LinearLayout>(R.id.search_layout).requestLayout()
                    }
                    va.addListener(object : Animator.AnimatorListener {
                        override fun onAnimationStart(animation: Animator) {
                            // Hide keyboard
                            val imm = activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                            imm.hideSoftInputFromWindow(view!!.findViewById<MuseoEditText>(R.id.search_text).windowToken, 0)
                        }

                        override fun onAnimationRepeat(animation: Animator) {
                        }

                        override fun onAnimationEnd(animation: Animator) {
                            // After the collapse, the bar is removed from layout and the query is
                            // cleared, so the list shows all stylists that pass the talent filter.
                            view!!.findViewById<LinearLayout>(R.id.search_layout).visibility = View.GONE
                            view!!.findViewById<MuseoEditText>(R.id.search_text).setText("")
                            searchQuery = ""
                            populateStylists()
                        }

                        override fun onAnimationCancel(animation: Animator) {
                        }
                    })
                    va.start()
                }
            }
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only results for request 146 are handled, and a result other than RESULT_OK leaves the
        // selection unchanged.
        if (requestCode == 146) {
            if (resultCode == Activity.RESULT_OK) {
                // On RESULT_OK, the code expects data and its SelectedTalents extra to be present.
                val st = JSONArray(data!!.getStringExtra("SelectedTalents"))
                selectedTalents.clear()
                for (i in 0 until st.length()) {
                    val r = st.getJSONObject(i)
                    selectedTalents.add(Partner(r))
                }
                updateSelectedTalentsLabel()
                populateStylists()
            }
        }
    }

    private fun updateSelectedTalentsLabel() {
        // With talents named Color and Cut, the label reads "Color, Cut". The order follows
        // HashSet iteration, not the order of selection.
        if (selectedTalents.isEmpty()) {
            view!!.findViewById<Museo500TextView>(R.id.selected_talents).text = getString(R.string.all_stylists)
        } else {
            var tp = ""
            for (st in selectedTalents) {
                if (tp.isNotEmpty()) {
                    tp += ", "
                }
                tp += st.getName()
            }
            view!!.findViewById<Museo500TextView>(R.id.selected_talents).text = tp
        }
    }

    private fun populateStylists() {
        // Called here because the first call to populateStylists follows the load.
        hideProgress()

        // If the load has not completed, nothing is filtered or shown.
        if (employees != null) {
            // A stylist must pass the talent check before the name check applies. For example, the
            // query "an" keeps Anna and ANDREW but drops Joanne.
            var matching = employees!!.filterTo(ArrayList()) { stylist ->
                // Filter based on talent selection
                if (!stylist.matchesTalents(selectedTalents)) {
                    return@filterTo false
                }

                // Filter based on search query
                return@filterTo if (searchQuery.isEmpty()) {
                    true
                } else {
                    stylist.getFirstName().startsWith(searchQuery, true)
                }
            }

            // When nothing matches, the list goes empty.
            run {
                // Display chosen stylists
                val recyclerView = view?.findViewById<RecyclerView>(R.id.recycler_view)
                if (recyclerView != null) {
                    // A new adapter is built on every call. A tap goes to openStylist, and
                    // activity must be attached at this point.
                    recyclerView.adapter = StylistsAdapter(matching, { stylist -> openStylist(stylist) }, activity!!)
                }
            }
        }
    }

    private fun loadData() {
        // The network call runs on a background thread; results are read only inside uiThread.
        doAsync {
            var results: JSONObject? = null
            try {
                // Copied to a local so the null check can smart-cast it.
                val apiClient = apiClient
                if (apiClient != null) {
                    val region = AppUtils.getSelectedRegion()
                    results = apiClient.getEmployees(region.getId())
                }
            } catch (e: Exception) {
                e.message
            }

            val result = results
            // Parsing and field writes happen on the UI thread, so talents and employees are only
            // assigned on the main thread.
            uiThread {
                if (result != null) {
                    // Extract talent partners
                    val jTalents = result.getJSONArray("talents")
                    if (jTalents != null) {
                        val talents = ArrayList<Partner>(jTalents.length())
                        for (i in 0 until jTalents.length()) {
                            talents += Partner(jTalents.getJSONObject(i))
                        }
                        // The qualifier is needed because the local talents shadows the field.
                        this@StylistsFragment.talents = talents
                    }

                    // Extract stylists
                    val jStylists = result.getJSONArray("employees")
                    if (jStylists != null) {
                        val stylists = ArrayList<Stylist>(jStylists.length())
                        for (i in 0 until jStylists.length()) {
                            stylists += Stylist(jStylists.getJSONObject(i))
                        }
                        employees = stylists
                    }

                    // Called only after both lists are assigned, so the first render sees both
                    // talents and stylists.
                    populateStylists()


                } else {
                    // When no data arrives, the whole host activity closes; the safe call skips
                    // this if the fragment has already lost its activity.
                    activity?.finish()
                }
            }
        }
    }

    private fun openStylist(stylist: Stylist) {
        val intent = Intent(activity, StylistActivity::class.java)
        // Only the id is passed, so StylistActivity looks up the stylist's details from it.
        intent.putExtra("StylistId", stylist.getId())
        startActivity(intent)
    }

    /**
     * Holds the already-filtered list; each row's tap calls clickListener with that row's stylist.
     */
    class StylistsAdapter(private val items: ArrayList<Stylist>, private val clickListener: (Stylist) -> Unit, private val context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount(): Int = items.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val view = LayoutInflater.from(context).inflate(R.layout.item_stylist, parent, false)
            return StylistViewHolder(view)
        }

        /**
         * Every holder comes from onCreateViewHolder as a StylistViewHolder, so this cast holds.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            (holder as StylistViewHolder).bind(items[position], clickListener, context)
        }

        class StylistViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            /**
             * Every field and the click listener are reset on each bind, because recycled holders
             * still carry an earlier stylist's data.
             */
            fun bind(stylist: Stylist, clickListener: (Stylist) -> Unit, context: Context) {
                // Load thumbnail image
                val dp48 = context.resources.getDimensionPixelSize(R.dimen.dp54)
                // The thumbnail URL asks for a square image at the dp54 pixel size, which Picasso
                // loads into the circular view.
                val url = ThumbnailUrls.buildPlainUrl(stylist.getProfile(), dp48, dp48)
                Picasso.with(context).load(url).into(itemView.findViewById<CircleImageView>(R.id.stylist_profile_image))

                // Set name, salon and role
                itemView.findViewById<Museo300TextView>(R.id.stylist_name).text = stylist.getFirstName()
                itemView.findViewById<Museo300TextView>(R.id.stylist_salon).text = stylist.getCompany().getName()
                itemView.findViewById<Museo300TextView>(R.id.stylist_role).text = stylist.getRole()

                itemView.setOnClickListener { clickListener(stylist) }
            }
        }
    }

    companion object {
        /**
         * Arguments are set to an empty Bundle; nothing in this class reads them.
         */
        fun newInstance(): Fragment {
            val fragment = StylistsFragment()
            val args = Bundle()
            fragment.arguments = args
            return fragment
        }
    }
}

/*
 * Lets the user pick stylists from the selected region and hands the picks back to the hosting
 * activity as a JSON array string. newInstance puts the starting selection in the arguments, and
 * onCreate parses it into selectedStylists. loadStylists fetches employees on a background thread,
 * then applyFilter builds a fresh StylistsAdapter over the loaded list, narrowed by the search
 * text. Tapping a row toggles membership in that shared set, which the adapter reads to tick
 * checkboxes, and the save button serializes the set into the result and finishes the activity. A
 * menu item animates the search bar open and closed.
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
import android.widget.CheckBox
import android.widget.LinearLayout
import com.beldavex.mobile.BaseFragment
import com.beldavex.mobile.AppUtils
import com.beldavex.mobile.Museo300TextView
import com.beldavex.mobile.MuseoButton
import com.beldavex.mobile.MuseoEditText
import com.beldavex.mobile.R
import com.beldavex.mobile.api.Stylist
import com.beldavex.mobile.image.ThumbnailUrls
import com.squareup.picasso.Picasso
import de.hdodenhof.circleimageview.CircleImageView
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import org.json.JSONArray
import org.json.JSONObject

class SelectStylistsFragment : BaseFragment() {

    /**
     * Stays null until loadStylists parses a response, and applyFilter builds no adapter while it
     * is null.
     */
    private var stylists: ArrayList<Stylist>? = null
    private var searchVisible = false
    private var optionsMenu: Menu? = null
    /**
     * The same set instance is passed to every StylistsAdapter, so toggles made by selectStylist
     * are what the checkboxes read on the next bind.
     */
    private lateinit var selectedStylists: HashSet<Stylist>
    /**
     * An empty query means no filtering, so every loaded stylist is shown.
     */
    private var searchQuery = ""

    override fun getScreenName(): String {
        return "Stylists"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        selectedStylists = HashSet()

        // arguments!! throws if the fragment was built without arguments. newInstance always
        // stores at least "[]", so an empty selection parses to an empty set, and elements whose
        // Stylist objects are equal collapse into one entry.
        val selectedStylistsArray = JSONArray(arguments!!.getString(KEY_SELECTED_STYLISTS_STRING_ARG))
        for (i in 0 until selectedStylistsArray.length()) {
            val stylist = selectedStylistsArray.getJSONObject(i)
            selectedStylists.add(Stylist(stylist))
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val v = inflater.inflate(R.layout.fragment_select_stylists, container, false)
        progressView = v.findViewById(R.id.loading_overlay)
        return v
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<MuseoEditText>(R.id.search_text).addTextChangedListener(object :
            TextWatcher {
            override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {
            }

            // Runs on every edit, including deletions, and each call rebuilds the adapter with the
            // new query.
            override fun afterTextChanged(text: Editable?) {
                searchQuery = text.toString()
                applyFilter()
            }
        })

        view.findViewById<RecyclerView>(R.id.recycler_view)?.apply {
            layoutManager = LinearLayoutManager(activity)
        }

        // Saves the whole set, so picks hidden by the current search are kept. The JSON order
        // follows HashSet iteration, not list order, and the extra uses the same key as the input
        // argument.
        view.findViewById<MuseoButton>(R.id.save_button)?.apply {
            setOnClickListener {
                val result = Intent()
                val array = JSONArray()
                selectedStylists.forEach { stylist -> array.put(stylist.getJson()) }
                result.putExtra(KEY_SELECTED_STYLISTS_STRING_ARG, array.toString())
                activity!!.setResult(Activity.RESULT_OK, result)
                activity!!.finish()
            }
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Loading starts here, and the results land later on the UI thread through view?, so a
        // destroyed view just skips the update.
        setHasOptionsMenu(true)
        loadStylists()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.stylists_options, menu)
        optionsMenu = menu
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId

        //noinspection SimplifiableIfStatement
        if (id == R.id.menu_search) {
            // Each tap of the search item flips between expanding and collapsing the bar.
            searchVisible = !searchVisible
            if (searchVisible) {

                view!!.findViewById<LinearLayout>(R.id.search_layout).let {
                    it.visibility = View.VISIBLE
                    // Grows the bar from 0 to the dp72 dimension in pixels over 300 ms; each frame
                    // writes that height into the layout params and requests layout.
                    val animator = ValueAnimator.ofInt(0, resources.getDimensionPixelSize(R.dimen.dp72)).setDuration(300)
                    animator.addUpdateListener { valueAnimator ->
                        val newValue = valueAnimator.animatedValue as Int
                        val layoutParams = view!!.findViewById<LinearLayout>(R.id.search_layout).layoutParams
                        layoutParams.height = newValue
                        view!!.findViewById<LinearLayout>(R.id.search_layout).requestLayout()
                    }

                    animator.addListener(object : Animator.AnimatorListener {
                        override fun onAnimationCancel(p0: Animator?) { }

                        override fun onAnimationStart(p0: Animator?) { }

                        override fun onAnimationRepeat(p0: Animator?) { }

                        // Focus and the soft keyboard wait until the bar is fully open.
                        override fun onAnimationEnd(animation: Animator?) {
                            view!!.findViewById<MuseoEditText>(R.id.search_text).requestFocus()
                            (activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
                                .showSoftInput(
                                    view!!.findViewById<MuseoEditText>(R.id.search_text),
                                    InputMethodManager.SHOW_IMPLICIT
                                )
                        }
                    })
                    animator.start()
                }
                // The icon swap targets the first item of the inflated menu.
                optionsMenu?.getItem(0)?.setIcon(R.drawable.ab_search_cancel)
            } else {
                optionsMenu?.getItem(0)?.setIcon(R.drawable.ab_search)
                // Collapsing starts from the bar's current measured height rather than a fixed
                // value.
                val animator = ValueAnimator.ofInt(view!!.findViewById<LinearLayout>(R.id.search_layout).height, 0)
                    .setDuration(300)
                animator.addUpdateListener { valueAnimator ->
                    val newValue = valueAnimator.animatedValue as Int
                    val layoutParams = view!!.findViewById<LinearLayout>(R.id.search_layout).layoutParams
                    layoutParams.height = newValue
                    view!!.findViewById<LinearLayout>(R.id.search_layout).requestLayout()
                }
                animator.addListener(object : Animator.AnimatorListener {
                    // The keyboard is hidden as soon as the collapse begins, not after it ends.
                    override fun onAnimationStart(p0: Animator?) {
                        (activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
                            .hideSoftInputFromWindow(
                                view!!.findViewById<MuseoEditText>(R.id.search_text).windowToken,
                                0
                            )
                    }

                    // Once collapsed, the bar is removed from layout and the query resets to "",
                    // so applyFilter shows the full list again.
                    override fun onAnimationEnd(p0: Animator?) {
                        view!!.findViewById<LinearLayout>(R.id.search_layout).let {
                            it.visibility = View.GONE
                        }
                        searchQuery = ""
                        applyFilter()
                    }

                    override fun onAnimationRepeat(p0: Animator?) { }
                    override fun onAnimationCancel(p0: Animator?) { }
                })
                animator.start()
            }
        }
        // Returns the superclass result even when the search item was handled here.
        return super.onOptionsItemSelected(item)
    }

    /**
     * Keeps stylists whose firstName starts with the query, ignoring case: the query "an" matches
     * "Anna" and "ANDRE" but not "Joanna". Each call replaces the adapter instead of updating the
     * old one.
     */
    private fun applyFilter() {
        // The progress overlay is hidden even when stylists is still null.
        hideProgress()
        stylists?.let {
            val filteredListWithSearch = it.filter { stylist ->
                (if (searchQuery.isNotEmpty()) {
                    stylist.firstName.startsWith(searchQuery, true)
                } else { true })
            }
            run {
                view?.findViewById<RecyclerView>(R.id.recycler_view)?.apply {
                    adapter = StylistsAdapter(
                        filteredListWithSearch as ArrayList<Stylist>,
                        selectedStylists, { stylist -> selectStylist(stylist) }
                        , activity!!)
                }
            }
        }
    }

    private fun loadStylists() {
        // The request runs off the main thread. Any exception is caught, leaving getStylistsJson
        // null, which leads to the finish branch below.
        doAsync {
            var getStylistsJson: JSONObject? = null
            try {
                getStylistsJson = apiClient?.getEmployees(AppUtils.getSelectedRegion().id)
            } catch (exception: Exception) {
                exception.message
            }

            uiThread {
                getStylistsJson?.let { it ->
                    val stylistsJsonArray = it.getJSONArray("employees")
                    stylistsJsonArray?.let {
                        val loadedStylists = ArrayList<Stylist>(it.length())
                        for (i in 0 until stylistsJsonArray.length()) {
                            loadedStylists.add(Stylist(stylistsJsonArray.getJSONObject(i)))
                        }
                        stylists = loadedStylists
                    }
                    // Runs on fresh data so any query typed while loading is applied right away.
                    applyFilter()
                } ?: kotlin.run {
                    // A failed or null response closes the screen without calling setResult, so
                    // the caller receives the default RESULT_CANCELED.
                    activity?.finish()
                }
            }
        }
    }

    /**
     * Membership relies on Stylist equality. notifyDataSetChanged then rebinds every visible row
     * so each checkbox matches the set.
     */
    private fun selectStylist(stylist: Stylist) {
        if (selectedStylists.contains(stylist)) {
            selectedStylists.remove(stylist)
        } else {
            selectedStylists.add(stylist)
        }
        view?.findViewById<RecyclerView>(R.id.recycler_view)?.apply {
            adapter?.notifyDataSetChanged()
        }
    }

    /**
     * Shows one row per stylist in items and reports row taps through clickListener. Each row
     * reads selectedStylists, which it shares with the fragment, so it is never copied.
     */
    class StylistsAdapter(
        private val items: ArrayList<Stylist>,
        private val selectedStylists: HashSet<Stylist>,
        private val clickListener: (Stylist) -> Unit,
        private val context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        override fun getItemCount(): Int {
            return items.size
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return StylistViewHolder(LayoutInflater.from(context).inflate(R.layout.item_select_stylist, parent, false))
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // onCreateViewHolder only ever creates StylistViewHolder, so the cast matches every
            // holder this adapter receives.
            val item = items[position]
            (holder as StylistViewHolder).bind(item, selectedStylists, clickListener, context)
        }

        class StylistViewHolder(view: View) : RecyclerView.ViewHolder(view) {

            fun bind(item: Stylist,
                     selectedStylists: HashSet<Stylist>,
                     clickListener: (Stylist) -> Unit,
                     context: Context) {
                // The same dp54 pixel size is requested as both width and height of the thumbnail.
                val padding = context.resources.getDimensionPixelSize(R.dimen.dp54)
                val salonImageRequest = Picasso.with(context).load(ThumbnailUrls.buildPlainUrl(item.profile, padding, padding))
                salonImageRequest.into(itemView.findViewById<CircleImageView>(R.id.stylist_profile_image))

                itemView.findViewById<Museo300TextView>(R.id.stylist_salon)?.apply {
                    text = item.company.name
                }

                itemView.findViewById<Museo300TextView>(R.id.stylist_name)?.apply {
                    text = item.firstName
                }

                itemView.findViewById<Museo300TextView>(R.id.stylist_role)?.apply {
                    text = item.role
                }

                // Recomputed from the set on every bind, because recycled holders still carry the
                // previous row's state.
                itemView.findViewById<CheckBox>(R.id.checkbox)?.apply {
                    isChecked = selectedStylists.contains(item)
                }

                // Reassigned on each bind so a recycled row reports the stylist it currently
                // shows.
                itemView.setOnClickListener {
                    clickListener(item)
                }
            }
        }
    }

    companion object {
        /**
         * Serves as both the fragment argument key and the result extra key.
         */
        private const val KEY_SELECTED_STYLISTS_STRING_ARG = "SelectedStylists"

        fun newInstance(selectedEmployees: String?): Fragment {
            val fragment = SelectStylistsFragment()
            val bundle = Bundle()
            // Null or empty input becomes "[]" so onCreate always parses valid JSON. Any other
            // string must be a JSON array, or the JSONArray constructor in onCreate throws.
            bundle.putString(KEY_SELECTED_STYLISTS_STRING_ARG, if (selectedEmployees.isNullOrEmpty()) {
                JSONArray().toString()
            } else {
                selectedEmployees
            }
            )
            fragment.arguments = bundle
            return fragment
        }
    }
}

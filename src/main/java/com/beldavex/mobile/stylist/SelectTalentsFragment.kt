/*
 * A fragment that shows talents from a JSON string argument as a checkable list and returns the
 * chosen ones to its activity as a JSON string. onCreate parses the "Talents" and
 * "SelectedTalents" arguments into a list and a set. onViewCreated hands that same set to the
 * adapter, so changes made by toggleSelection appear once it calls notifyDataSetChanged. The save
 * button writes the set back out under "SelectedTalents", sets RESULT_OK and finishes the
 * activity. onCreate reads both arguments, so they must be set beforehand, as newInstance does.
 */
package com.beldavex.mobile.stylist

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox

import com.beldavex.mobile.BaseFragment
import com.beldavex.mobile.Museo300TextView
import com.beldavex.mobile.MuseoButton
import com.beldavex.mobile.R
import com.beldavex.mobile.api.Partner

import org.json.JSONArray

import java.util.ArrayList
import java.util.HashSet

class SelectTalentsFragment : BaseFragment() {

    override fun getScreenName() = "Stylists"

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val fragmentView = inflater.inflate(R.layout.fragment_select_talents, container, false)

        progressView = fragmentView.findViewById(R.id.loading_overlay)
        progressView.visibility = View.GONE

        return fragmentView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<RecyclerView>(R.id.recycler_view)?.apply {
            layoutManager = LinearLayoutManager(activity)
        }


        view.findViewById<RecyclerView>(R.id.recycler_view)?.apply {
            // The adapter holds the fragment's own selectedTalents set rather than a copy, so its
            // checkbox state follows every toggle. talents!! depends on onCreate having run first,
            // which the lifecycle guarantees before onViewCreated.
            adapter =
                TalentAdapter(talents!!, selectedTalents, { talent: Partner -> toggleSelection(talent) }, activity)
        }

        view.findViewById<MuseoButton>(R.id.save_button).setOnClickListener {
            val result = Intent()
            val selectedJsonTalents = JSONArray()
            // Result order follows HashSet iteration, not the order of the displayed list.
            for (talent in selectedTalents) {
                selectedJsonTalents.put(talent.json)
            }
            result.putExtra("SelectedTalents", selectedJsonTalents.toString())

            activity.setResult(Activity.RESULT_OK, result)
            activity.finish()
        }
    }

    private var talents: ArrayList<Partner>? = null
    private val selectedTalents = HashSet<Partner>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Arguments: Talents
        var jsonTalents = JSONArray(arguments.getString("Talents"))
        // The capacity is preset to the array length. With an empty array, 0..-1 is an empty
        // range, so the loop below adds nothing.
        talents = ArrayList<Partner>(jsonTalents.length())
        for (index in 0..jsonTalents.length()-1) {
            talents!!.add(Partner(jsonTalents.getJSONObject(index)))
        }

        jsonTalents = JSONArray(arguments.getString("SelectedTalents"))
        for (index in 0..jsonTalents.length()-1) {
            // Selected entries are parsed into new Partner objects, not taken from the talents
            // list, so contains() and toggling only match list rows if Partner defines equality by
            // content.
            selectedTalents.add(Partner(jsonTalents.getJSONObject(index)))
        }
    }

    /**
     * Flips membership, then rebinds every row. For example, tapping an unchecked talent adds it,
     * and its checkbox shows checked after the redraw.
     */
    private fun toggleSelection(talent: Partner) {
        if (selectedTalents.contains(talent)) {
            selectedTalents.remove(talent)
        } else {
            selectedTalents.add(talent)
        }

        // view!! assumes the view still exists; row clicks only arrive while it is attached.
        val recyclerView = view!!.findViewById<RecyclerView>(R.id.recycler_view)
        recyclerView.adapter.notifyDataSetChanged()
    }

    class TalentAdapter(
        private val talents: ArrayList<Partner>,
        private val selectedTalents: HashSet<Partner>,
        private val clickListener: (Partner) -> Unit,
        private val context: Context
    ) : RecyclerView.Adapter<RecyclerView.ViewHolder>()
    {
        override fun onCreateViewHolder(group: ViewGroup?, i: Int): RecyclerView.ViewHolder {
            val view = LayoutInflater.from(context).inflate(R.layout.item_talent, group, false)
            return TalentViewHolder(view)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder?, i: Int) {
            val talent = talents[i]
            (holder as TalentViewHolder).bind(talent, selectedTalents, clickListener)
        }

        override fun getItemCount() = talents.size

        class TalentViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

            fun bind(
                talent: Partner,
                selectedTalents: HashSet<Partner>,
                clickListener: (Partner) -> Unit
            ) {

                itemView.findViewById<Museo300TextView>(R.id.talent_name).text = talent.name

                val checkBox = itemView.findViewById<CheckBox>(R.id.checkbox)
                // Holders are recycled, so the checked state is set again on every bind. The
                // CheckBox has no listener of its own; taps on the whole row drive the toggle.
                checkBox.isChecked = selectedTalents.contains(talent)

                // Each bind installs a new listener bound to this row's current talent, so a
                // recycled row reports the talent it now shows.
                itemView.setOnClickListener(TalentClickListener(clickListener, talent))
            }

            private class TalentClickListener(
                private val clickListener: (Partner) -> Unit,
                private val talent: Partner
            ) : View.OnClickListener {

                override fun onClick(v: View?) {
                    clickListener.invoke(talent)
                }
            }
        }
    }

    companion object {
        /**
         * Both strings are JSON arrays of partner objects. The second should hold the entries
         * currently chosen, matched against list rows by set lookup.
         */
        fun newInstance(talents: String, selectedTalents: String): Fragment {
            val result = SelectTalentsFragment();
            val args = Bundle()
            args.putString("Talents", talents)
            args.putString("SelectedTalents", selectedTalents)
            result.arguments = args
            return result
        }
    }
}

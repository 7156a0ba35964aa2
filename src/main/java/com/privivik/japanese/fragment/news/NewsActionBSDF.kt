/*
 * Bottom-sheet menu for one news item with a share action and an add or remove favorite action.
 * newInstance packs the item id and a favorite flag into the arguments, and onViewCreated unpacks
 * them and binds the two action rows. onResume settles the favorite state and draws the matching
 * icon and label. onClick either opens a share chooser or flips the favorite in MyWordDatabase,
 * and isFavorite is the one flag all these steps share.
 */
package com.privivik.japanese.fragment.news

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.privivik.japanese.R
import com.privivik.japanese.database.MyWordDatabase

class NewsActionBSDF: BottomSheetDialogFragment(), View.OnClickListener {
    var isFavorite = false
    var id: String = ""

    companion object {
        /**
         * The keys written here must match the ones read in onViewCreated, and the default false
         * leaves the database to decide in onResume.
         */
        fun newInstance(id: String, isFavorite: Boolean = false): NewsActionBSDF {
            val bundle = Bundle()
            val fragment = NewsActionBSDF()
            bundle.putString("ID", id)
            bundle.putBoolean("IS_FAVORITE", isFavorite)
            fragment.arguments = bundle
            return fragment
        }
    }

    private lateinit var iconFavorite: ImageView
    private lateinit var textFavorite: TextView

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.news_action_bs_df, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (arguments == null) return
        // A missing id falls back to an empty string, which is then used for the database calls
        // and the share text.
        id = arguments!!.getString("ID") ?: ""
        isFavorite = arguments!!.getBoolean("IS_FAVORITE", false)

        view.findViewById<RelativeLayout>(R.id.action_favorite).setOnClickListener(this)
        view.findViewById<RelativeLayout>(R.id.action_share).setOnClickListener(this)

        iconFavorite = view.findViewById(R.id.ic_favorite)
        textFavorite = view.findViewById(R.id.text_favorite)
    }

    override fun onResume() {
        super.onResume()

        // A true flag from the arguments is kept as it is, and only a false one is checked against
        // the database. So this step can turn the flag on but never off.
        isFavorite = if (isFavorite) {
            true
        } else {
            MyWordDatabase.getInstance(requireContext()).isFavoriteNews(id)
        }

        iconFavorite.setImageResource(
            if (isFavorite) R.drawable.ic_delete_favorite else R.drawable.ic_add_favorite
        )

        textFavorite.setText(
            if (isFavorite) R.string.remove_from_favorite else R.string.add_to_favorite
        )
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.action_share -> {
                // Builds a plain-text send intent whose body ends in the item id and shows it
                // through a system chooser titled with the share string.
                val sharingIntent = Intent(Intent.ACTION_SEND)
                sharingIntent.type = "text/plain"
                val shareBody = "http://news-site.example/news/$id"
                sharingIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share))
                sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody)
                startActivity(Intent.createChooser(sharingIntent, getString(R.string.share)))
            }
            R.id.action_favorite -> {
                val setFavoriteSuccess = MyWordDatabase.getInstance(requireContext())
                    .setFavorite(id, if (isFavorite.not()) 1 else 0)
                if (setFavoriteSuccess) {
                    // The toast is chosen from the state before the toggle, so true means the item
                    // was just removed.
                    if (isFavorite) {
                        Toast.makeText(
                            requireContext(),
                            R.string.remove_news_from_favorite,
                            Toast.LENGTH_SHORT
                        ).show()
                    } else {
                        Toast.makeText(
                            requireContext(),
                            R.string.added_news_from_favorite,
                            Toast.LENGTH_SHORT
                        ).show()
                    }

                    // The flag is flipped only after a successful write, so a failed write leaves
                    // the flag, icon and label unchanged.
                    isFavorite = !isFavorite

                    iconFavorite.setImageResource(
                        if (isFavorite) R.drawable.ic_delete_favorite else R.drawable.ic_add_favorite
                    )

                    textFavorite.setText(
                        if (isFavorite) R.string.remove_from_favorite else R.string.add_to_favorite
                    )

                } else {
                    Toast.makeText(
                        requireContext(),
                        R.string.something_went_wrong,
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }
    }
}

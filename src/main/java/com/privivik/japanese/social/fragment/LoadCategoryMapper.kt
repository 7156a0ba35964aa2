/*
 * RxJava mapping step that decorates a category list in place by giving each category an icon and
 * an image drawable resource chosen by its id, then passes the same list on. Ids 2 to 15 each get
 * their own pair, and every other id, including 1 and unknown ones, gets a shared fallback pair.
 * Nothing is filtered or reordered.
 */
package com.privivik.japanese.social.fragment

import com.privivik.japanese.R
import com.privivik.japanese.social.model.CategoryJsonObject
import io.reactivex.functions.Function

internal object LoadCategoryMapper : Function<MutableList<CategoryJsonObject>, MutableList<CategoryJsonObject>> {
    override fun apply(it: MutableList<CategoryJsonObject>): MutableList<CategoryJsonObject> {
        // The emptiness check only skips the loop; an empty list is still returned unchanged.
        if (it.isNotEmpty()) {
            for (category in it) {
                // Matching is by numeric id alone; for example id 4 gets ic_study_aborad_category
                // and img_study_aborad_category.
                when (category.id) {
                    // Every branch sets both fields, so no category keeps icon or image values
                    // from an earlier pass.
                    2 -> {
                        category.icon = R.drawable.ic_translate_category
                        category.image = R.drawable.img_translate_category
                    }
                    3 -> {
                        category.icon = R.drawable.ic_japanese_category
                        category.image = R.drawable.img_japanese_category
                    }
                    4 -> {
                        category.icon = R.drawable.ic_study_aborad_category
                        category.image = R.drawable.img_study_aborad_category
                    }
                    5 -> {
                        category.icon = R.drawable.ic_work_category
                        category.image = R.drawable.img_work_category
                    }
                    6 -> {
                        category.icon = R.drawable.ic_cultural_category
                        category.image = R.drawable.img_cultural_category
                    }
                    7 -> {
                        category.icon = R.drawable.ic_travel_category
                        category.image = R.drawable.img_travel_category
                    }
                    8 -> {
                        category.icon = R.drawable.ic_share_category
                        category.image = R.drawable.img_share_category
                    }
                    9 -> {
                        category.icon = R.drawable.ic_diff_category
                        category.image = R.drawable.img_diff_category
                    }
                    10 -> {
                        category.icon = R.drawable.ic_it_category
                        category.image = R.drawable.img_it_category
                    }
                    11 -> {
                        category.icon = R.drawable.ic_mecanical_category
                        category.image = R.drawable.img_mecanical_category
                    }
                    12 -> {
                        category.icon = R.drawable.ic_build_category
                        category.image = R.drawable.img_build_category
                    }
                    13 -> {
                        category.icon = R.drawable.ic_medical_category
                        category.image = R.drawable.img_medical_category
                    }
                    14 -> {
                        category.icon = R.drawable.ic_find_classmates_category
                        category.image = R.drawable.img_find_classmates_category
                    }
                    15 -> {
                        category.icon = R.drawable.ic_find_japanese_tutors_category
                        category.image = R.drawable.img_find_japanese_tutors_category
                    }
                    else -> {
                        // Fallback for id 1, ids above 15, zero and negatives: the icon is ic_all
                        // and the image is ic_post_category, which is an ic_ drawable rather than
                        // an img_ one.
                        category.icon = R.drawable.ic_all
                        category.image = R.drawable.ic_post_category
                    }
                }
            }
        }
        // Returns the same list instance it received, now mutated, so anything holding the
        // original list sees the new icon and image values.
        return it
    }
}

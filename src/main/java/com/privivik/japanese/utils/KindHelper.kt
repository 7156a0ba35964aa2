/*
 * Translates short code strings into display text taken from the app's string resources, through a
 * lookup table that is filled once and kept in the shared kindMapper field. getResult is the
 * lookup entry point: it builds the table through init the first time it finds the field null,
 * then reads from that same map on later calls. Calling init directly rebuilds the table at any
 * time. Codes with no entry come back as an empty string, not null.
 */
package com.privivik.japanese.utils

import android.content.Context
import com.privivik.japanese.R

object KindHelper {
    /**
     * Stays null until init runs, whether called directly or through getResult. Once it is set,
     * getResult never reloads it, so the texts stay as they were resolved from the context used at
     * that time.
     */
    var kindMapper: HashMap<String, String>? = null

    /**
     * Always replaces the current map with a new one, even if a table already exists. Calling it
     * again with another context therefore rebuilds every entry from that context's resources. It
     * returns the same instance it stores in kindMapper.
     */
    fun init(context: Context): HashMap<String, String> {
        // The new map is stored in the field before it is filled, so the put calls in apply write
        // into the map that getResult will read. The safe call is there only because the field's
        // type is nullable.
        kindMapper = HashMap()
        kindMapper?.apply {
            // Each value is read with getString while init runs, so the map holds fixed strings.
            // Later resource changes only show up after init is called again.
            put("abbr", context.resources.getString(R.string.abbr))
            put("adj", context.resources.getString(R.string.adj))
            put("adj-i", context.resources.getString(R.string.adj_i))
            put("adj-na", context.resources.getString(R.string.adj_na))
            put("adj-no", context.resources.getString(R.string.adj_no))
            put("adj-pn", context.resources.getString(R.string.adj_pn))
            put("adj-s", context.resources.getString(R.string.adj_s))
            put("adj-t", context.resources.getString(R.string.adj_t))
            put("adv", context.resources.getString(R.string.adv))
            put("adv-n", context.resources.getString(R.string.adv_n))
            put("adv-to", context.resources.getString(R.string.adv_to))
            put("arch", context.resources.getString(R.string.arch))
            put("ateji", context.resources.getString(R.string.ateji))
            put("aux", context.resources.getString(R.string.aux))
            put("aux-v", context.resources.getString(R.string.aux_v))
            put("aux-adj", context.resources.getString(R.string.aux_adj))
            put("Buddh", context.resources.getString(R.string.Buddh))
            put("chn", context.resources.getString(R.string.chn))
            put("col", context.resources.getString(R.string.col))
            put("comp", context.resources.getString(R.string.comp))
            put("conj", context.resources.getString(R.string.conj))
            put("derog", context.resources.getString(R.string.derog))
            put("ek", context.resources.getString(R.string.ek))
            put("exp", context.resources.getString(R.string.exp))
            put("fam", context.resources.getString(R.string.fam))
            put("fem", context.resources.getString(R.string.fem))
            // The resource name here ends in an underscore while the key does not, as with int,
            // math and ok further down. Lookups must use the plain key.
            put("food", context.resources.getString(R.string.food_))
            put("geom", context.resources.getString(R.string.geom))
            put("gikun", context.resources.getString(R.string.gikun))
            put("gram", context.resources.getString(R.string.gram))
            put("hon", context.resources.getString(R.string.hon))
            put("hum", context.resources.getString(R.string.hum))
            put("id", context.resources.getString(R.string.id))
            put("int", context.resources.getString(R.string.int_))
            // HashMap keys are case-sensitive, so "iK" and "ik" are separate entries with separate
            // resources, as are "oK"/"ok" and "uK"/"uk".
            put("iK", context.resources.getString(R.string.iK))
            put("ik", context.resources.getString(R.string.ik))
            put("io", context.resources.getString(R.string.io))
            put("iv", context.resources.getString(R.string.iv))
            put("kyb", context.resources.getString(R.string.kyb))
            put("ksb", context.resources.getString(R.string.ksb))
            put("ktb", context.resources.getString(R.string.ktb))
            put("ling", context.resources.getString(R.string.ling))
            put("MA", context.resources.getString(R.string.MA))
            put("male", context.resources.getString(R.string.male))
            put("math", context.resources.getString(R.string.math_))
            put("mil", context.resources.getString(R.string.mil))
            put("m-sl", context.resources.getString(R.string.m_sl))
            put("n", context.resources.getString(R.string.n))
            put("n-adv", context.resources.getString(R.string.n_adv))
            put("n-pref", context.resources.getString(R.string.n_pref))
            put("n-suf", context.resources.getString(R.string.n_suf))
            put("n-t", context.resources.getString(R.string.n_t))
            put("neg", context.resources.getString(R.string.neg))
            put("neg-v", context.resources.getString(R.string.neg_v))
            put("ng", context.resources.getString(R.string.ng))
            put("obs", context.resources.getString(R.string.obs))
            put("obsc", context.resources.getString(R.string.obsc))
            put("oK", context.resources.getString(R.string.oK))
            put("ok", context.resources.getString(R.string.ok_))
            put("osk", context.resources.getString(R.string.osk))
            put("physics", context.resources.getString(R.string.physics))
            put("pol", context.resources.getString(R.string.pol))
            put("pref", context.resources.getString(R.string.pref))
            put("prt", context.resources.getString(R.string.prt))
            put("qv", context.resources.getString(R.string.qv))
            put("rare", context.resources.getString(R.string.rare))
            put("sl", context.resources.getString(R.string.sl))
            put("suf", context.resources.getString(R.string.suf))
            put("tsb", context.resources.getString(R.string.tsb))
            put("uK", context.resources.getString(R.string.uK))
            put("uk", context.resources.getString(R.string.uk))
            put("v", context.resources.getString(R.string.v))
            put("v1", context.resources.getString(R.string.v1))
            put("v5", context.resources.getString(R.string.v5))
            put("v5aru", context.resources.getString(R.string.v5aru))
            put("v5b", context.resources.getString(R.string.v5b))
            put("v5g", context.resources.getString(R.string.v5g))
            put("v5k", context.resources.getString(R.string.v5k))
            put("v5k-s", context.resources.getString(R.string.v5k_s))
            put("v5m", context.resources.getString(R.string.v5m))
            put("v5n", context.resources.getString(R.string.v5n))
            put("v5r", context.resources.getString(R.string.v5r))
            put("v5r-i", context.resources.getString(R.string.v5r_i))
            put("v5s", context.resources.getString(R.string.v5s))
            put("v5t", context.resources.getString(R.string.v5t))
            put("v5u", context.resources.getString(R.string.v5u))
            put("v5u-s", context.resources.getString(R.string.v5u_s))
            put("v5uru", context.resources.getString(R.string.v5uru))
            put("vi", context.resources.getString(R.string.vi))
            put("vk", context.resources.getString(R.string.vk))
            put("vs", context.resources.getString(R.string.vs))
            put("vs-i", context.resources.getString(R.string.vs_i))
            put("vt", context.resources.getString(R.string.vt))
            put("vulg", context.resources.getString(R.string.vulg))
            put("vz", context.resources.getString(R.string.vz))
            put("X", context.resources.getString(R.string.X))
        }
        // The non-null assertion holds because the field was assigned a new map at the start of
        // this method, and nothing between that point and here sets it back to null.
        return kindMapper!!
    }

    /**
     * Example: on the first call, getResult(ctx, "v5k") finds kindMapper null, builds the table
     * and returns the text for R.string.v5k. A later getResult(ctx, "v1") skips init and reads the
     * existing map. getResult(ctx, "zzz") returns "" because that code has no entry.
     */
    fun getResult(context: Context, key: String): String = if (kindMapper == null) {
        kindMapper = init(context)
        // init has already stored the same map in the field, so this assignment points kindMapper
        // at the instance it already holds.
        kindMapper!![key] ?: ""
    } else kindMapper!![key] ?: ""
}

/*
 * Keeps a fixed set of composable content blocks as long-lived values, so that reading one returns
 * the same lambda object every time. Each private field wraps one INSTANCE object through
 * composableLambdaInstance under its own integer key. It then casts the result to a plain function
 * type whose parameters are an optional scope receiver, then the Composer, then an Int of change
 * flags. Each field has a public getter that returns it unchanged, and no other member reads or
 * writes the fields. All fields are assigned while the object initializes, before the first getter
 * call can return.
 */
package com.ralderel.mototaller.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

/**
 * Holds 62 fields and 62 getters, one getter per field. A positive key points at a target class
 * named with the same digits and $1, while each of the 31 negative keys points at a class with a
 * plain number. Those numbers run from 1 to 31 in the order the negative keys sort as text, which
 * is also the order of their getters below. For example, -1019011841 uses $1, -1024716564 uses $2
 * and -104312669 uses $3, because the digits are compared one place at a time.
 */
object `ComposableSingletons$MotoTallerAppKt` {
  /**
   * The first argument is the group key the Compose runtime records for this block. It must stay
   * unique within this object and stable over time, because a changed key gives the content a new
   * group identity and drops any state remembered inside it. The second argument, false, turns off
   * invalidation tracking. That is enough here because the wrapped block is a fixed INSTANCE that
   * is never replaced, so there is no update to push to callers. As in every field and getter name,
   * the minus sign of the key is written as a leading underscore.
   */
  private val lambda_961927751: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-961927751, false, `ComposableSingletons$MotoTallerAppKt$31`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

  /**
   * Same pattern as the field above: the key is -629350851, so the name has a leading underscore,
   * and the getter named with _629350851 returns this field.
   */
  private val lambda_629350851: Function2<Composer, Int, Unit> = composableLambdaInstance(-629350851, false, `ComposableSingletons$MotoTallerAppKt$27`.INSTANCE) as Function2<Composer, Int, Unit>

  /**
   * With a positive key the digits appear unchanged in three places: key 1151115162 gives the
   * field lambda1151115162, the getter getLambda$1151115162$app_debug and a target class whose
   * name contains 1151115162. Searching for those digits finds all three, which is how to change
   * them together.
   */
  private val lambda1151115162: Function2<Composer, Int, Unit> = composableLambdaInstance(1151115162, false, `ComposableSingletons$MotoTallerAppKt$lambda$1151115162$1`.INSTANCE) as Function2<Composer, Int, Unit>

  /**
   * The cast tests only the Function2 interface at run time, because the Composer, Int and Unit
   * type arguments are erased. A block whose parameters differ would not be caught here, only when
   * the lambda is invoked.
   */
  private val lambda_1480184140: Function2<Composer, Int, Unit> = composableLambdaInstance(-1480184140, false, `ComposableSingletons$MotoTallerAppKt$14`.INSTANCE) as Function2<Composer, Int, Unit>

  /**
   * A Function2 of Composer and Int has no receiver, so this block fits a slot that expects
   * composable content taking no parameters and returning nothing.
   */
  private val lambda150670545: Function2<Composer, Int, Unit> = composableLambdaInstance(150670545, false, `ComposableSingletons$MotoTallerAppKt$lambda$150670545$1`.INSTANCE) as Function2<Composer, Int, Unit>

  /**
   * Key -473261451 gives field lambda_473261451 and getter getLambda$_473261451$app_debug. Its
   * target class is $25, because it is the 25th negative key when the digits are sorted as text.
   */
  private val lambda_473261451: Function2<Composer, Int, Unit> = composableLambdaInstance(-473261451, false, `ComposableSingletons$MotoTallerAppKt$25`.INSTANCE) as Function2<Composer, Int, Unit>

  private val lambda1157593234: Function2<Composer, Int, Unit> = composableLambdaInstance(1157593234, false, `ComposableSingletons$MotoTallerAppKt$lambda$1157593234$1`.INSTANCE) as Function2<Composer, Int, Unit>

  private val lambda533661238: Function2<Composer, Int, Unit> = composableLambdaInstance(533661238, false, `ComposableSingletons$MotoTallerAppKt$lambda$533661238$1`.INSTANCE) as Function2<Composer, Int, Unit>

  private val lambda_2130451373: Function2<Composer, Int, Unit> = composableLambdaInstance(-2130451373, false, `ComposableSingletons$MotoTallerAppKt$22`.INSTANCE) as Function2<Composer, Int, Unit>

  private val lambda1540583927: Function2<Composer, Int, Unit> = composableLambdaInstance(1540583927, false, `ComposableSingletons$MotoTallerAppKt$lambda$1540583927$1`.INSTANCE) as Function2<Composer, Int, Unit>

  /**
   * Every function type in this object ends in Unit, so a block hands nothing back to its caller;
   * whatever it does, it does through the Composer passed to it.
   */
  private val lambda_1123528684: Function2<Composer, Int, Unit> = composableLambdaInstance(-1123528684, false, `ComposableSingletons$MotoTallerAppKt$4`.INSTANCE) as Function2<Composer, Int, Unit>

  /**
   * A Function3 whose first type is RowScope runs with a RowScope receiver, so its body can use
   * members of RowScope, and it can only be passed where a slot provides that receiver.
   */
  private val lambda1255624828: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1255624828, false, `ComposableSingletons$MotoTallerAppKt$lambda$1255624828$1`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

  private val lambda_1140087168: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1140087168, false, `ComposableSingletons$MotoTallerAppKt$6`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

  private val lambda_1619816560: Function2<Composer, Int, Unit> = composableLambdaInstance(-1619816560, false, `ComposableSingletons$MotoTallerAppKt$17`.INSTANCE) as Function2<Composer, Int, Unit>

  private val lambda_123541578: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-123541578, false, `ComposableSingletons$MotoTallerAppKt$9`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

  private val lambda659741454: Function2<Composer, Int, Unit> = composableLambdaInstance(659741454, false, `ComposableSingletons$MotoTallerAppKt$lambda$659741454$1`.INSTANCE) as Function2<Composer, Int, Unit>

  private val lambda1811236625: Function2<Composer, Int, Unit> = composableLambdaInstance(1811236625, false, `ComposableSingletons$MotoTallerAppKt$lambda$1811236625$1`.INSTANCE) as Function2<Composer, Int, Unit>

  private val lambda765159095: Function2<Composer, Int, Unit> = composableLambdaInstance(765159095, false, `ComposableSingletons$MotoTallerAppKt$lambda$765159095$1`.INSTANCE) as Function2<Composer, Int, Unit>

  private val lambda_749543942: Function2<Composer, Int, Unit> = composableLambdaInstance(-749543942, false, `ComposableSingletons$MotoTallerAppKt$30`.INSTANCE) as Function2<Composer, Int, Unit>

  /**
   * LazyItemScope as the first type marks content meant for one item of a lazy list. When invoked,
   * it takes the LazyItemScope receiver first, then the Composer, then the Int flags.
   */
  private val lambda_502547050: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(-502547050, false, `ComposableSingletons$MotoTallerAppKt$26`.INSTANCE) as Function3<LazyItemScope, Composer, Int, Unit>

  private val lambda_699227584: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-699227584, false, `ComposableSingletons$MotoTallerAppKt$29`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

  /**
   * Only two fields in this object take a ColumnScope receiver: this one with key 909480148, and
   * lambda1501480885 further down.
   */
  private val lambda909480148: Function3<ColumnScope, Composer, Int, Unit> = composableLambdaInstance(909480148, false, `ComposableSingletons$MotoTallerAppKt$lambda$909480148$1`.INSTANCE) as Function3<ColumnScope, Composer, Int, Unit>

  private val lambda807067951: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(807067951, false, `ComposableSingletons$MotoTallerAppKt$lambda$807067951$1`.INSTANCE) as Function3<LazyItemScope, Composer, Int, Unit>

  private val lambda_1995675290: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1995675290, false, `ComposableSingletons$MotoTallerAppKt$21`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

  private val lambda1739457461: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(1739457461, false, `ComposableSingletons$MotoTallerAppKt$lambda$1739457461$1`.INSTANCE) as Function3<LazyItemScope, Composer, Int, Unit>

  private val lambda_1224749316: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(-1224749316, false, `ComposableSingletons$MotoTallerAppKt$8`.INSTANCE) as Function3<LazyItemScope, Composer, Int, Unit>

  private val lambda_392238710: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(-392238710, false, `ComposableSingletons$MotoTallerAppKt$24`.INSTANCE) as Function3<LazyItemScope, Composer, Int, Unit>

  /**
   * As a val inside an object, the wrapped value is created once and kept for as long as the
   * object stays loaded; nothing here clears or rebuilds it.
   */
  private val lambda_1394146297: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(-1394146297, false, `ComposableSingletons$MotoTallerAppKt$11`.INSTANCE) as Function3<LazyItemScope, Composer, Int, Unit>

  private val lambda_1706806210: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(-1706806210, false, `ComposableSingletons$MotoTallerAppKt$18`.INSTANCE) as Function3<LazyItemScope, Composer, Int, Unit>

  private val lambda1024918020: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1024918020, false, `ComposableSingletons$MotoTallerAppKt$lambda$1024918020$1`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

  private val lambda2042751927: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(2042751927, false, `ComposableSingletons$MotoTallerAppKt$lambda$2042751927$1`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

  private val lambda_104312669: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-104312669, false, `ComposableSingletons$MotoTallerAppKt$3`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

  private val lambda375405068: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(375405068, false, `ComposableSingletons$MotoTallerAppKt$lambda$375405068$1`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

  /**
   * Key -1024716564 comes second in text order after -1019011841, because 102 follows 101, which
   * is why this LazyItemScope block uses class $2.
   */
  private val lambda_1024716564: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(-1024716564, false, `ComposableSingletons$MotoTallerAppKt$2`.INSTANCE) as Function3<LazyItemScope, Composer, Int, Unit>

  private val lambda779839701: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(779839701, false, `ComposableSingletons$MotoTallerAppKt$lambda$779839701$1`.INSTANCE) as Function3<LazyItemScope, Composer, Int, Unit>

  private val lambda936159644: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(936159644, false, `ComposableSingletons$MotoTallerAppKt$lambda$936159644$1`.INSTANCE) as Function3<LazyItemScope, Composer, Int, Unit>

  private val lambda1407171604: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(1407171604, false, `ComposableSingletons$MotoTallerAppKt$lambda$1407171604$1`.INSTANCE) as Function3<LazyItemScope, Composer, Int, Unit>

  private val lambda1226576656: Function2<Composer, Int, Unit> = composableLambdaInstance(1226576656, false, `ComposableSingletons$MotoTallerAppKt$lambda$1226576656$1`.INSTANCE) as Function2<Composer, Int, Unit>

  /**
   * The neighbours -1416183373 and -1421200391 become classes $12 and $13: compared as text, 1416
   * comes before 1421, so the smaller suffix goes to the first one.
   */
  private val lambda_1421200391: Function2<Composer, Int, Unit> = composableLambdaInstance(-1421200391, false, `ComposableSingletons$MotoTallerAppKt$13`.INSTANCE) as Function2<Composer, Int, Unit>

  private val lambda_291818489: Function2<Composer, Int, Unit> = composableLambdaInstance(-291818489, false, `ComposableSingletons$MotoTallerAppKt$23`.INSTANCE) as Function2<Composer, Int, Unit>

  private val lambda2110045872: Function2<Composer, Int, Unit> = composableLambdaInstance(2110045872, false, `ComposableSingletons$MotoTallerAppKt$lambda$2110045872$1`.INSTANCE) as Function2<Composer, Int, Unit>

  private val lambda_1793682474: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1793682474, false, `ComposableSingletons$MotoTallerAppKt$19`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

  private val lambda458134503: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(458134503, false, `ComposableSingletons$MotoTallerAppKt$lambda$458134503$1`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

  private val lambda431394469: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(431394469, false, `ComposableSingletons$MotoTallerAppKt$lambda$431394469$1`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

  private val lambda646708745: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(646708745, false, `ComposableSingletons$MotoTallerAppKt$lambda$646708745$1`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

  private val lambda2060240355: Function2<Composer, Int, Unit> = composableLambdaInstance(2060240355, false, `ComposableSingletons$MotoTallerAppKt$lambda$2060240355$1`.INSTANCE) as Function2<Composer, Int, Unit>

  private val lambda1861616715: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1861616715, false, `ComposableSingletons$MotoTallerAppKt$lambda$1861616715$1`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

  private val lambda1736728614: Function2<Composer, Int, Unit> = composableLambdaInstance(1736728614, false, `ComposableSingletons$MotoTallerAppKt$lambda$1736728614$1`.INSTANCE) as Function2<Composer, Int, Unit>

  private val lambda_1129386834: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1129386834, false, `ComposableSingletons$MotoTallerAppKt$5`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

  private val lambda_1416183373: Function2<Composer, Int, Unit> = composableLambdaInstance(-1416183373, false, `ComposableSingletons$MotoTallerAppKt$12`.INSTANCE) as Function2<Composer, Int, Unit>

  private val lambda_1156810563: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1156810563, false, `ComposableSingletons$MotoTallerAppKt$7`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

  private val lambda_1904228671: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1904228671, false, `ComposableSingletons$MotoTallerAppKt$20`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

  /**
   * Key -1019011841 sorts first among the negative keys as text, so its target class is $1 and its
   * getter is the first one listed after the last field.
   */
  private val lambda_1019011841: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1019011841, false, `ComposableSingletons$MotoTallerAppKt$1`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

  private val lambda1948241251: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1948241251, false, `ComposableSingletons$MotoTallerAppKt$lambda$1948241251$1`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

  private val lambda1257606319: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1257606319, false, `ComposableSingletons$MotoTallerAppKt$lambda$1257606319$1`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

  private val lambda_695805304: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-695805304, false, `ComposableSingletons$MotoTallerAppKt$28`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

  private val lambda1395991813: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1395991813, false, `ComposableSingletons$MotoTallerAppKt$lambda$1395991813$1`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

  private val lambda_1326959322: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1326959322, false, `ComposableSingletons$MotoTallerAppKt$10`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

  private val lambda_1602077654: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1602077654, false, `ComposableSingletons$MotoTallerAppKt$16`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

  /**
   * This field and the next two are each followed directly by their getters, while all other
   * getters come after the last field. The layout does not change what any getter returns, since
   * the fields are all assigned during object initialization.
   */
  private val lambda_1544476358: Function2<Composer, Int, Unit> = composableLambdaInstance(-1544476358, false, `ComposableSingletons$MotoTallerAppKt$15`.INSTANCE) as Function2<Composer, Int, Unit>

  /**
   * Returns the same object on every call because the field is a val assigned once, so callers can
   * hold on to it or compare it by identity.
   */
  fun `getLambda$_1544476358$app_debug`(): Function2<Composer, Int, Unit> {
    return lambda_1544476358
  }

  /**
   * The second of the two ColumnScope fields; its getter below returns it with the same Function3
   * type.
   */
  private val lambda1501480885: Function3<ColumnScope, Composer, Int, Unit> = composableLambdaInstance(1501480885, false, `ComposableSingletons$MotoTallerAppKt$lambda$1501480885$1`.INSTANCE) as Function3<ColumnScope, Composer, Int, Unit>

  fun `getLambda$1501480885$app_debug`(): Function3<ColumnScope, Composer, Int, Unit> {
    return lambda1501480885
  }

  /**
   * Declared last, so it is the last field initialized and its INSTANCE is the last one wrapped
   * when the object loads.
   */
  private val lambda921661469: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(921661469, false, `ComposableSingletons$MotoTallerAppKt$lambda$921661469$1`.INSTANCE) as Function3<LazyItemScope, Composer, Int, Unit>

  fun `getLambda$921661469$app_debug`(): Function3<LazyItemScope, Composer, Int, Unit> {
    return lambda921661469
  }

  /**
   * From here the getters are sorted by their names as text, not by number: all underscored
   * negative keys first, then the positive ones. That is why 1019011841 precedes 104312669 here,
   * and why 1407171604 precedes 150670545 further down.
   */
  fun `getLambda$_1019011841$app_debug`(): Function3<RowScope, Composer, Int, Unit> {
    return lambda_1019011841
  }

  /**
   * Returns a LazyItemScope block; calling it directly needs three arguments in order: a
   * LazyItemScope receiver, a Composer and the Int flags.
   */
  fun `getLambda$_1024716564$app_debug`(): Function3<LazyItemScope, Composer, Int, Unit> {
    return lambda_1024716564
  }

  fun `getLambda$_104312669$app_debug`(): Function3<RowScope, Composer, Int, Unit> {
    return lambda_104312669
  }

  /**
   * Returns a Function2, which is called with the Composer and the Int alone; its target class is
   * $4, the fourth negative key in text order.
   */
  fun `getLambda$_1123528684$app_debug`(): Function2<Composer, Int, Unit> {
    return lambda_1123528684
  }

  fun `getLambda$_1129386834$app_debug`(): Function3<RowScope, Composer, Int, Unit> {
    return lambda_1129386834
  }

  fun `getLambda$_1140087168$app_debug`(): Function3<RowScope, Composer, Int, Unit> {
    return lambda_1140087168
  }

  fun `getLambda$_1156810563$app_debug`(): Function3<RowScope, Composer, Int, Unit> {
    return lambda_1156810563
  }

  fun `getLambda$_1224749316$app_debug`(): Function3<LazyItemScope, Composer, Int, Unit> {
    return lambda_1224749316
  }

  fun `getLambda$_123541578$app_debug`(): Function3<RowScope, Composer, Int, Unit> {
    return lambda_123541578
  }

  fun `getLambda$_1326959322$app_debug`(): Function3<RowScope, Composer, Int, Unit> {
    return lambda_1326959322
  }

  /**
   * Returns the LazyItemScope block with key -1394146297, whose target class is $11 because it is
   * the 11th negative key in text order.
   */
  fun `getLambda$_1394146297$app_debug`(): Function3<LazyItemScope, Composer, Int, Unit> {
    return lambda_1394146297
  }

  fun `getLambda$_1416183373$app_debug`(): Function2<Composer, Int, Unit> {
    return lambda_1416183373
  }

  fun `getLambda$_1421200391$app_debug`(): Function2<Composer, Int, Unit> {
    return lambda_1421200391
  }

  fun `getLambda$_1480184140$app_debug`(): Function2<Composer, Int, Unit> {
    return lambda_1480184140
  }

  fun `getLambda$_1602077654$app_debug`(): Function3<RowScope, Composer, Int, Unit> {
    return lambda_1602077654
  }

  /**
   * -1619816560 ranks 17th among negative keys as text and so uses class $17; like the others of
   * its type, it is a Function2 with no receiver.
   */
  fun `getLambda$_1619816560$app_debug`(): Function2<Composer, Int, Unit> {
    return lambda_1619816560
  }

  fun `getLambda$_1706806210$app_debug`(): Function3<LazyItemScope, Composer, Int, Unit> {
    return lambda_1706806210
  }

  fun `getLambda$_1793682474$app_debug`(): Function3<RowScope, Composer, Int, Unit> {
    return lambda_1793682474
  }

  fun `getLambda$_1904228671$app_debug`(): Function3<RowScope, Composer, Int, Unit> {
    return lambda_1904228671
  }

  fun `getLambda$_1995675290$app_debug`(): Function3<RowScope, Composer, Int, Unit> {
    return lambda_1995675290
  }

  fun `getLambda$_2130451373$app_debug`(): Function2<Composer, Int, Unit> {
    return lambda_2130451373
  }

  /**
   * -2130451373 precedes -291818489 because their second digits, 1 and 9, decide the order, not
   * their lengths; their classes are $22 and $23.
   */
  fun `getLambda$_291818489$app_debug`(): Function2<Composer, Int, Unit> {
    return lambda_291818489
  }

  fun `getLambda$_392238710$app_debug`(): Function3<LazyItemScope, Composer, Int, Unit> {
    return lambda_392238710
  }

  fun `getLambda$_473261451$app_debug`(): Function2<Composer, Int, Unit> {
    return lambda_473261451
  }

  fun `getLambda$_502547050$app_debug`(): Function3<LazyItemScope, Composer, Int, Unit> {
    return lambda_502547050
  }

  /**
   * Returns lambda_629350851, which is built with key -629350851.
   */
  fun `getLambda$_629350851$app_debug`(): Function2<Composer, Int, Unit> {
    return lambda_629350851
  }

  /**
   * -695805304 and -699227584 differ first at the third digit, 5 against 9, so they sit next to
   * each other here and use classes $28 and $29.
   */
  fun `getLambda$_695805304$app_debug`(): Function3<RowScope, Composer, Int, Unit> {
    return lambda_695805304
  }

  fun `getLambda$_699227584$app_debug`(): Function3<RowScope, Composer, Int, Unit> {
    return lambda_699227584
  }

  /**
   * Last of the negative-key getters except -961927751 below; -749543942 ranks 30th in text order
   * and so uses class $30.
   */
  fun `getLambda$_749543942$app_debug`(): Function2<Composer, Int, Unit> {
    return lambda_749543942
  }

  /**
   * Returns lambda_961927751, which is built with key -961927751. The getter name and the field
   * name both carry the sign as a leading underscore.
   */
  fun `getLambda$_961927751$app_debug`(): Function3<RowScope, Composer, Int, Unit> {
    return lambda_961927751
  }

  /**
   * First of the positive-key getters; these names have no underscore, matching fields whose keys
   * carry no sign.
   */
  fun `getLambda$1024918020$app_debug`(): Function3<RowScope, Composer, Int, Unit> {
    return lambda1024918020
  }

  fun `getLambda$1151115162$app_debug`(): Function2<Composer, Int, Unit> {
    return lambda1151115162
  }

  fun `getLambda$1157593234$app_debug`(): Function2<Composer, Int, Unit> {
    return lambda1157593234
  }

  fun `getLambda$1226576656$app_debug`(): Function2<Composer, Int, Unit> {
    return lambda1226576656
  }

  fun `getLambda$1255624828$app_debug`(): Function3<RowScope, Composer, Int, Unit> {
    return lambda1255624828
  }

  fun `getLambda$1257606319$app_debug`(): Function3<RowScope, Composer, Int, Unit> {
    return lambda1257606319
  }

  fun `getLambda$1395991813$app_debug`(): Function3<RowScope, Composer, Int, Unit> {
    return lambda1395991813
  }

  /**
   * Returns the LazyItemScope block with key 1407171604; it is listed just before 150670545
   * because 14 sorts below 15 as text.
   */
  fun `getLambda$1407171604$app_debug`(): Function3<LazyItemScope, Composer, Int, Unit> {
    return lambda1407171604
  }

  fun `getLambda$150670545$app_debug`(): Function2<Composer, Int, Unit> {
    return lambda150670545
  }

  fun `getLambda$1540583927$app_debug`(): Function2<Composer, Int, Unit> {
    return lambda1540583927
  }

  fun `getLambda$1736728614$app_debug`(): Function2<Composer, Int, Unit> {
    return lambda1736728614
  }

  /**
   * Returns a LazyItemScope block; like the other getters it does no check and makes no copy, so
   * it hands out the field itself.
   */
  fun `getLambda$1739457461$app_debug`(): Function3<LazyItemScope, Composer, Int, Unit> {
    return lambda1739457461
  }

  fun `getLambda$1811236625$app_debug`(): Function2<Composer, Int, Unit> {
    return lambda1811236625
  }

  fun `getLambda$1861616715$app_debug`(): Function3<RowScope, Composer, Int, Unit> {
    return lambda1861616715
  }

  fun `getLambda$1948241251$app_debug`(): Function3<RowScope, Composer, Int, Unit> {
    return lambda1948241251
  }

  fun `getLambda$2042751927$app_debug`(): Function3<RowScope, Composer, Int, Unit> {
    return lambda2042751927
  }

  fun `getLambda$2060240355$app_debug`(): Function2<Composer, Int, Unit> {
    return lambda2060240355
  }

  fun `getLambda$2110045872$app_debug`(): Function2<Composer, Int, Unit> {
    return lambda2110045872
  }

  fun `getLambda$375405068$app_debug`(): Function3<RowScope, Composer, Int, Unit> {
    return lambda375405068
  }

  fun `getLambda$431394469$app_debug`(): Function3<RowScope, Composer, Int, Unit> {
    return lambda431394469
  }

  fun `getLambda$458134503$app_debug`(): Function3<RowScope, Composer, Int, Unit> {
    return lambda458134503
  }

  fun `getLambda$533661238$app_debug`(): Function2<Composer, Int, Unit> {
    return lambda533661238
  }

  fun `getLambda$646708745$app_debug`(): Function3<RowScope, Composer, Int, Unit> {
    return lambda646708745
  }

  fun `getLambda$659741454$app_debug`(): Function2<Composer, Int, Unit> {
    return lambda659741454
  }

  fun `getLambda$765159095$app_debug`(): Function2<Composer, Int, Unit> {
    return lambda765159095
  }

  fun `getLambda$779839701$app_debug`(): Function3<LazyItemScope, Composer, Int, Unit> {
    return lambda779839701
  }

  fun `getLambda$807067951$app_debug`(): Function3<LazyItemScope, Composer, Int, Unit> {
    return lambda807067951
  }

  /**
   * Returns the ColumnScope field with key 909480148; the only other getter with this return type
   * is getLambda$1501480885$app_debug.
   */
  fun `getLambda$909480148$app_debug`(): Function3<ColumnScope, Composer, Int, Unit> {
    return lambda909480148
  }

  /**
   * Last getter in the object. Key 936159644 appears in its name, its field and its target class,
   * so a single search finds every place to edit together.
   */
  fun `getLambda$936159644$app_debug`(): Function3<LazyItemScope, Composer, Int, Unit> {
    return lambda936159644
  }
}

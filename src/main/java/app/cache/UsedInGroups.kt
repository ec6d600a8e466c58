/*
 * Sorts a JSON array of usage entries into three lists of keys according to each entry's type
 * field: CLASSIFICATION, SUBTYPE or TYPE. Keys stay in array order, and duplicates are kept.
 */
package app.cache

import org.json.JSONArray

class UsedInGroups(usedInArray: JSONArray)
{
  private var classifications = arrayListOf<String>()
  private var subtypes = arrayListOf<String>()
  private var types = arrayListOf<String>()

  init
  {
      val classificationsList = arrayListOf<String>()
      val subTypeList = arrayListOf<String>()
      val typeList = arrayListOf<String>()

    for (i in 0 until usedInArray.length())
    {
      // An entry that is not an object, or that lacks a key or a type, is skipped rather than
      // failing.
      val arrow = usedInArray.optObjectAt(i) ?: continue
      val key = arrow.optStringOrNull("key") ?: continue
      when (arrow.optStringOrNull("type") ?: continue)
      {
        "CLASSIFICATION" ->
        {
          classificationsList.add(key)
        }
        "SUBTYPE" ->
        {
          subTypeList.add(key)
        }
        "TYPE" ->
        {
          typeList.add(key)
        }
        else ->
        {
          // An entry with an unknown type is skipped.
          continue
        }
      }
    }

    classifications = classificationsList
    subtypes = subTypeList
    types = typeList
  }

  /**
   * The getters hand out the stored lists themselves, so a caller's edits show up in this object.
   */
  fun getClassifications() = classifications

  fun getSubtypes() = subtypes

  fun getTypes() = types
}

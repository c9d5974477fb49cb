/*
 * Flattens an object graph into a list of FlatRepresentationRecord rows for reporting, one row per
 * visited value, each carrying its parent path, depth, field name, group, type name and printed
 * value. buildFlatRepresentation is the entry point for subclasses: it reads an object's public
 * properties by reflection through getAttributes, classifies the value with recordToGroup, prints
 * it with recordToPrintedValue, appends its row and then recurses into sets, maps, map entries,
 * lists and compound properties in sorted property order. Households, persons and holdings deeper
 * than level 2 become references instead of being expanded, and recursion stops at level 10.
 * Subclasses can override the classification, the printed values and the toObjectReferenceOrNull
 * hook.
 */
package io.torravex.reporting.report.impl

import io.torravex.compo.FinancialCompo
import io.torravex.engine.SimAge
import io.torravex.engine.SimDate
import io.torravex.holding.Holding
import io.torravex.household.Household
import io.torravex.household.Person
import io.torravex.reporting.report.FieldGroup
import io.torravex.reporting.report.FlatObjectRepresentation
import io.torravex.reporting.report.FlatRepresentationRecord
import io.torravex.reporting.report.ParentRepresentation
import java.util.TreeMap
import kotlin.reflect.KClass
import kotlin.reflect.KVisibility
import kotlin.reflect.full.declaredMemberProperties
import kotlin.reflect.jvm.isAccessible

abstract class FlattenedObjectImpl: FlatObjectRepresentation {
    /**
     * Placeholder strings written as the printed value of a compound, map entry, set or map whose
     * contents appear as child rows instead.
     */
    protected object Values {
        const val IRRELEVANT: String      = "..."
        const val COLLAPSED_COMPOUND: String = "{...}"
        const val COLLAPSED_LIST: String     = "[...]"
    }

    private val objKeyMap: MutableMap<Any, List<ParentRepresentation>> = LinkedHashMap()

    /**
     * Hook used by getAttributes on every non-null property value: a non-null pair replaces the
     * (type name, value) pair stored for that property, while the default null keeps the declared
     * type and the actual value.
     */
    open fun Any.toObjectReferenceOrNull(): Pair<String, String?>? = null

    /**
     * Classifies a value to decide both how it is printed and how buildFlatRepresentation descends
     * into it. The reference check comes first, so a Person at level 3 is REFERENCE even though it
     * has attributes, while a Person with attributes at level 2 falls through to COMPOUND.
     */
    open fun recordToGroup(value: Any?,
                           attributes: TreeMap<String, Pair<String,Any?>>,
                           fieldType: String,
                           level: Int): FieldGroup =
        if (value != null && (value is Holding || value is Person || value is Household) && level > 2 )
            FieldGroup.REFERENCE else
        when {
            // With no value to inspect, the declared type name (nullable or not) decides. Known
            // scalar types count as BASE, and anything else is treated as a compound that has no
            // content.
            value == null           -> when (fieldType.removeSuffix("?")) {
                                            "Double", "Int", "Boolean",
                                            "String", "LocalDate", "Date",
                                            "SimDate", "SimAge",
                                            "BaseProperty", "EnumProperty" -> FieldGroup.BASE
                                                                else ->FieldGroup.COMPOUND
                                       }
            // Sets and maps are tested before attributes, so their group does not depend on what
            // reflection finds on them.
            value is Set<*>         -> FieldGroup.SET
            value is Map<*, *>      -> FieldGroup.MAP
            value is Map.Entry<*,*> -> FieldGroup.MAP_ENTRY
            value is Enum<*>        -> FieldGroup.ENUM
            // These count as BASE even when they expose properties, so they get a single row and
            // no children.
            value is SimAge ||
            value is SimDate||
            value is String    -> FieldGroup.BASE
            // A non-null value with no public properties left after exclusions ends as BASE and is
            // printed through its toString text.
            attributes.isNotEmpty() -> FieldGroup.COMPOUND

            else -> FieldGroup.BASE
        }

    /**
     * Gives the display text for a row, or null to let the caller use the raw toString text.
     * SimAge is zero padded, so 7 years and 3 months prints as 007.03. The casts in the SET and
     * MAP branches rely on the group having been computed from this same record.
     */
    open fun recordToPrintedValue(record: Any, fieldGroup: FieldGroup, fieldValue: String?): String? {
        // The Household, Person and Holding labels returned here are also what REFERENCE rows
        // show, whatever group is passed in.
        if (record is Household) return "${record.civilStatus} / ${record.zip}"

        if (record is Person) return record.tag + " (" + record.birthDate + ")"

        if (record is Holding) return "${record.tag} (${record.productType} / ${record.javaClass.simpleName})"

        if (record is FinancialCompo) return "${record.tag} (${record.javaClass.simpleName})"
        if (record is SimAge) return record.years.toString().padStart(3, '0') + "." +
                record.months.toString().padStart(2, '0')

        return when {
            fieldGroup == FieldGroup.COMPOUND   -> Values.COLLAPSED_COMPOUND
            // An empty set or map prints as an empty string rather than a collapsed marker.
            fieldGroup == FieldGroup.SET        -> if ((record as Set<*>).isEmpty()) "" else Values.COLLAPSED_LIST
            fieldGroup == FieldGroup.MAP        -> if ((record as Map<*,*>).isEmpty()) "" else Values.COLLAPSED_LIST
            fieldGroup == FieldGroup.MAP_ENTRY  -> Values.COLLAPSED_COMPOUND

            // Lambda instances on the JVM have class names containing "$$Lambda" (followed by "/"
            // or, on JDK 17, by "$" and a number), so their toString output is replaced by a fixed
            // label.
            fieldValue != null && "\$\$Lambda" in fieldValue
                                                -> "{Lambda/function}"

            else                                -> null
        }
    }

    /**
     * Recursively turns one value into rows: its own row first, then the rows of its children
     * depth-first. parents is the path of the enclosing rows, level the depth, listNr the 1-based
     * position inside a set, map or list, and excludeAttributes holds plain property names to
     * leave out here plus dotted paths for deeper levels. Each nested call adds 1 to level, or 2
     * for list items.
     */
    protected fun buildFlatRepresentation(record: Any?, parents: List<ParentRepresentation>, excludeAttributes: Set<String>, objectType: String,
                                          fieldName: String, fieldType: String, fieldValue: String? = null, level: Int,
                                          listNr: Int?=null,
                                          ) : List<FlatRepresentationRecord> {
        val representation = ArrayList<FlatRepresentationRecord>()

        // Only exclusions without a dot apply at this level; for a null record no reflection is
        // done and the group falls back to fieldType.
        val attributes: TreeMap<String, Pair<String, Any?>> =   if (record != null)
                                                                    record.getAttributes().filterKeys { it ->
                                                                            it !in excludeAttributes.filterNot { it.contains(".") }
                                                                        }.toMap(TreeMap())
                                                                else TreeMap()
        // Grouping uses the already filtered attributes, so excluding every property of an object
        // turns it from COMPOUND into BASE.
        val fieldGroup = recordToGroup(record, attributes, fieldType, level)

        // For example, field holding at listNr 2 becomes holding[2]; the same name is used in the
        // parent path of this record's children.
        val effectiveFieldName = if (listNr != null) "${fieldName}[${listNr}]" else fieldName

        //total return, ends recursion
        if (level >= 10) return listOf(
                                FlatRepresentationRecord(parents,
                                                        level, objectType,
                                                        listNr,
                                                        effectiveFieldName,
                                                        fieldGroup,
                                                        fieldType,
                                "... (level >= 10) ..."
                                ))

        // The printed value is empty whenever fieldValue or record is null, so null attributes
        // give rows with an empty value. A REFERENCE prints the domain label wrapped by
        // createObjectReference, as ref: {label}; other groups use recordToPrintedValue and fall
        // back to the raw fieldValue.
        val fieldValueExt: String = if (fieldValue != null && record != null) {
                                        if (fieldGroup == FieldGroup.REFERENCE)
                                            createObjectReference(objectType, recordToPrintedValue(record, FieldGroup.COMPOUND, null) ?: "")

                                        else (recordToPrintedValue(record, fieldGroup, fieldValue) ?: fieldValue)
                                    }
                                    else ""

        // The record's own row is added before any child rows, so a parent always precedes its
        // descendants in the result.
        representation.add(     FlatRepresentationRecord(parents,
                                                        level,
                                                        objectType,
                                                        listNr,
                                                        effectiveFieldName,
                                                        fieldGroup,
                                                        fieldType,
                                                        fieldValueExt
                                                        )
        )
        // nested exclusions ("a.b") are passed on to children without their first segment
        val objExcludeAttributes=
                excludeAttributes.filter { it.contains(".")}.map { it.substringAfter('.') }.toSet()

        // Set items become child rows under this field's path, numbered from 1. Null items are
        // skipped and do not use up a number, so a set yielding a, null, b gives items 1 and 2.
        if (fieldGroup == FieldGroup.SET) {
            val newParents = parents + ParentRepresentation(effectiveFieldName)
            var setItemNr: Int = 0
            (record as Set<*>).forEach { it ->
                if (it == null) return@forEach
                setItemNr+=1
                val itemFieldName = fieldName
                // Items keep the set's own field name, so item exclusions are matched against that
                // name and stripped once more.
                val thisExcludeAttributes = objExcludeAttributes.filter { it.startsWith("$itemFieldName.")}.map { it.substringAfter('.') }.toSet()
                representation.addAll(buildFlatRepresentation(it, newParents, thisExcludeAttributes, objectType, itemFieldName,
                    it.fieldType(), it.toString(), level + 1, setItemNr))
            }
        } else
        if (fieldGroup == FieldGroup.MAP) {
            // Unlike the set branch, the parent entry keeps this record's listNr. Each entry,
            // including entries with null values, is passed on whole and classified as MAP_ENTRY.
            val newParents = parents + ParentRepresentation(effectiveFieldName, listNr)
            var mapItemNr: Int = 0
            (record as Map<*,*>).entries.forEach { it ->
                mapItemNr += 1
                val itemFieldName = fieldName
                val thisExcludeAttributes = objExcludeAttributes.filter { it.startsWith("$itemFieldName.")}.map { it.substringAfter('.') }.toSet()
                representation.addAll(buildFlatRepresentation(it, newParents, thisExcludeAttributes, objectType, itemFieldName,
                    it.fieldType(), it.toString(), level + 1,
                    mapItemNr))
            }
        } else
        if (fieldGroup == FieldGroup.MAP_ENTRY) {
            @Suppress("UNCHECKED_CAST")
            val mapEntry: Map.Entry<Any, Any?> = record as Map.Entry<Any, Any?>
            val newParents = parents + ParentRepresentation(effectiveFieldName, listNr)
            // A map entry yields two children named key and value, one level deeper, with no
            // exclusions. A null value gets an empty type name, so it is grouped as COMPOUND and
            // printed as an empty string.
            representation.addAll(
                    buildFlatRepresentation(
                            mapEntry.key, newParents, emptySet(),objectType, "key",
                            mapEntry.key.fieldType(), mapEntry.key.toString(), level + 1)
                    +
                            buildFlatRepresentation(
                            mapEntry.value, newParents, emptySet<String>(),objectType, "value",
                                    mapEntry.value?.fieldType() ?:"", mapEntry.value?.toString(), level + 1)
            )
        } else
        if (fieldGroup == FieldGroup.BASE     ||
            fieldGroup == FieldGroup.ENUM     ||
            fieldGroup == FieldGroup.REFERENCE) {
        } else {
            // Remaining groups, which are only COMPOUND in recordToGroup as written here, expand
            // each attribute in name order; BASE, ENUM and REFERENCE above produce no child rows.
            attributes.entries.iterator().forEach { entry ->
                val key = entry.key
                // The shortened declared type from getAttributes, or the type given by
                // toObjectReferenceOrNull.
                val fieldTypeAttrib = entry.value.first
                val attrObj = entry.value.second

                val newParents = parents + ParentRepresentation(effectiveFieldName)
                // Worked example: if this record receives x.h.amount, objExcludeAttributes holds
                // h.amount, and for the attribute h this becomes amount, which the child then
                // drops as a plain name. So every dotted exclusion starts with the name of the
                // record it is handed to.
                val thisExcludeAttributes = objExcludeAttributes.filter { it.startsWith("$key.")}.map { it.substringAfter('.') }.toSet()

                when (attrObj) {
                    // A null attribute still gets one row, grouped by its declared type name and
                    // with an empty value.
                    null -> representation.addAll(
                            buildFlatRepresentation(null, newParents,thisExcludeAttributes,objectType,
                                key, fieldTypeAttrib,null,level + 1)
                    )
                    is Map<*, *> ->
                        attrObj.entries.forEach { it ->
                            representation.addAll(
                                    buildFlatRepresentation(it.value, newParents, thisExcludeAttributes,objectType,
                                "${key}[${it.key.toString()}]",
                                it.value?.fieldType() ?: "",
                                        it.value?.toString(),
                                        level + 1)
                            )
                        }

                    is List<*> -> {
                        // A List property gets a LIST marker row at level + 1, then its items at
                        // level + 2 under a path that repeats the property name, numbered from 1.
                        representation.add(
                                FlatRepresentationRecord(
                                        newParents,
                                level + 1,
                                objectType,
                                listNr,
                                key,
                                FieldGroup.LIST,
                                fieldTypeAttrib,
                                                Values.COLLAPSED_LIST
                        ))
                        // Item names drop one trailing s, so holdings items are named holding[1],
                        // holding[2] and so on, and their exclusions are matched against holding.
                        // rather than holdings.
                        val listItemFieldName = if (key.endsWith("s")) key.dropLast(1) else key

                        attrObj.withIndex().forEach {itemIndexed ->
                            val itemExcludeAttributes = objExcludeAttributes.filter { it.startsWith("$listItemFieldName.")}
                                                        .map { it.substringAfter('.') }.toSet()
                            // A null item gets an empty type name, so it is grouped as COMPOUND
                            // with an empty value.
                            val itemType = itemIndexed.value?.fieldType() ?: ""
                            val thisParents = newParents + ParentRepresentation(key)
                            representation.addAll(
                                buildFlatRepresentation(itemIndexed.value, thisParents, itemExcludeAttributes,
                                                        objectType, listItemFieldName, itemType,
                                                        itemIndexed.value?.toString(),
                                                        level + 2, itemIndexed.index + 1))
                        }
                    }
                    else ->
                        representation.addAll(
                                buildFlatRepresentation(attrObj,
                                newParents,
                                thisExcludeAttributes,
                                objectType,
                                key,
                                fieldTypeAttrib,
                                attrObj.toString(),
                                level + 1)
                        )
                }
            }
        }

        return representation
    }

    /**
     * Wraps a printed key as reference text; for example the key A (B) becomes ref: {A (B)}.
     */
    protected fun createObjectReference(objectType: String, objectKey: Any): String {
        return "ref: {$objectKey}"
    }

    /**
     * Reads the public properties declared on the object's class and on its direct supertypes, not
     * on supertypes further up, into a map sorted by name. A name found twice is stored once, with
     * the later entry in that list replacing the earlier one.
     */
    private fun Any.getAttributes(excludePropertyList: List<String> = emptyList()): TreeMap<String, Pair<String, Any?>> {
        val properties_sorted: TreeMap<String, Pair<String, Any?>> = TreeMap()
        val properties = this::class.declaredMemberProperties.filter { it.visibility == KVisibility.PUBLIC } +
            this::class.supertypes.flatMap { (it.classifier as? KClass<*>)?.declaredMemberProperties?.filter { it.visibility == KVisibility.PUBLIC } ?: listOf() }
        properties.forEach { prop ->
            if (!excludePropertyList.contains(prop.name)) {
                try {
                    // Lifts the Java access check for the reflective call; any exception here or
                    // in the getter is caught below.
                    prop.isAccessible = true

                    // Only the last dotted segment of the return type is kept, without a trailing
                    // ">". For example, "kotlin.collections.List<io.torravex.holding.Holding>"
                    // becomes "Holding".
                    val propType = prop.returnType.toString().substringAfterLast('.').removeSuffix(">")
                    // Each call to getAttributes runs every listed getter, including computed
                    // ones.
                    val value = prop.call(this)
                    val typeToValue = value?.toObjectReferenceOrNull()
                    properties_sorted.put(prop.name, typeToValue ?: Pair(propType, value))
            } catch (e: Exception) {
                // A property that cannot be read is still listed, with (?) as both type and value;
                // as a String it later becomes a BASE row printed as (?), so one failing getter
                // does not stop the flattening.
                properties_sorted.put(prop.name, Pair("(?)", "(?)"))
            }
            }
        }
        return properties_sorted
    }



    /**
     * Joins the path names with /, adding [n] where a listNr is set, and prefixes a /: parents a
     * and b with listNr 2 give /a/b[2], and a null or empty list gives /.
     */
    private fun List<ParentRepresentation>?.toRef(): String {
        var s:String = this?.joinToString(separator = "/", transform = {it ->
                                                        "" + it.name + if (it.listNr != null) "[${it.listNr}]" else ""}
        ) ?: ""
        return "/$s"
    }

    /**
     * Type name used for set, map and list items: the class name shortened by simpleClassName,
     * wrapped as Enum[Name] when the object's class is an enum class.
     */
    protected fun Any.fieldType(): String {
        val fieldType = this.simpleClassName()
        return if (this.javaClass.isEnum) "Enum[$fieldType]" else fieldType
    }

    /**
     * Public copies of the collapsed markers held in Values.
     */
    companion object {
        const val COLLAPSED_COMPOUND_VALUE= "{...}"
        const val COLLAPSED_LIST_VALUE = "[...]"
    }


    /**
     * Cuts the simple class name before the first Impl, or failing that before the first Base:
     * FooImpl and FooBase both become Foo, while FooBaseImpl becomes FooBase because Impl is
     * checked first.
     */
    protected fun Any.simpleClassName(): String {
        val javaClassName = this.javaClass.simpleName
        return  if ("Impl" in javaClassName) javaClassName.substringBefore("Impl") else
                if ("Base" in javaClassName) javaClassName.substringBefore("Base") else
                javaClassName
    }

}

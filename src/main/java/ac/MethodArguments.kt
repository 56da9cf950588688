package ac

object MethodArguments {
    fun empty(): Map<String, Any> = emptyMap()
}

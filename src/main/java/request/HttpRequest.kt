package request

/** What a RequestBuilder set, read-only, for executeRequest's implementer. */
class HttpRequest(builder: RequestBuilder) {
    val kind = builder.kind
    val method = builder.method
    val url = builder.url
    val body = builder.body
    /**
     * A copy, so later edits to the builder's map don't change the request.
     */
    val headers: Map<String, Any?> = builder.headers.toMap()
    val options = builder.options
}

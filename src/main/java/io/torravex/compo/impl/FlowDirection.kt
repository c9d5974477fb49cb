package io.torravex.compo.impl

/**
 * Direction of financial flows.
 */
enum class FlowDirection { INCOMING, OUTGOING }

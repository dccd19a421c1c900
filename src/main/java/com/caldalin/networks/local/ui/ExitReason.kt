/*
 * Two cases, Deleted and Sent, give the reason an ExitingCardState is exiting.
 */
package com.caldalin.networks.local.ui

internal enum class ExitReason { Deleted, Sent }

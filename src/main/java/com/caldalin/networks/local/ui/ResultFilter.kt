/*
 * Three result choices, All, Success and Fail, in declaration order.
 */
package com.caldalin.networks.local.ui

enum class ResultFilter { All, Success, Fail }

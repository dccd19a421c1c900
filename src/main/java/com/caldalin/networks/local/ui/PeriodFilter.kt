/*
 * Four period choices, All, Today, Week and Month, in declaration order.
 */
package com.caldalin.networks.local.ui

enum class PeriodFilter { All, Today, Week, Month }

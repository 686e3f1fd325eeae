package com.zenvolia.yazici

/**
 * API'den dönen hata. [kod] HTTP durum kodudur; verilmezse 0'dır.
 */
class ApiHatasi(mesaj: String, val kod: Int = 0) : Exception(mesaj)

package com.acme

class Foo {
}

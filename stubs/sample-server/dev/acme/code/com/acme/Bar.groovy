package com.acme

class Bar {
    com.acme.Foo foo
}
